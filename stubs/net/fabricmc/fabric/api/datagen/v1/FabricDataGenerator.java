// Stand-in for Fabric API's data generator: records the packs created.
package net.fabricmc.fabric.api.datagen.v1;

import java.util.ArrayList;
import java.util.List;

public class FabricDataGenerator {
    public final List<Pack> packs = new ArrayList<>();

    public Pack createPack() {
        Pack p = new Pack();
        packs.add(p);
        return p;
    }

    public static class Pack {}
}

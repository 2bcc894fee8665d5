// Stands in for Fabric Loader's mixin service bootstrap: names the stand-in service to Mixin.
package net.fabricmc.loader.impl.mixin;

import org.spongepowered.asm.service.IMixinServiceBootstrap;

public class StandinMixinBootstrap implements IMixinServiceBootstrap {
    @Override
    public String getName() {
        return "Zenbeto stand-in";
    }

    @Override
    public String getServiceClassName() {
        return StandinMixinService.class.getName();
    }

    @Override
    public void bootstrap() {
    }
}

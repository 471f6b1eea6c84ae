/*
 * Handles right-click use of a gateway key on the server. It works out which profile, color and
 * portal style the key carries, checks that profile against the current dimension and time of day,
 * and then throws a ThrownGatewayEntity carrying those values. Each failure sends the player a
 * chat message from GatewayKeyActivationMessages and returns FAIL before the stack is shrunk. When
 * the profile's coordinate regions give a guidance target, the entity is placed just in front of
 * the eyes and steered there instead of being shot.
 */
package de.selrivik.gateway_of_doom.item;

import de.selrivik.gateway_of_doom.GatewayDifficulty;
import de.selrivik.gateway_of_doom.api.GatewaySpawnFailure;
import de.selrivik.gateway_of_doom.config.CoordinateRegionSettings;
import de.selrivik.gateway_of_doom.config.GatewayConfig;
import de.selrivik.gateway_of_doom.entity.ThrownGatewayEntity;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class GatewayItem extends Item {

    public GatewayItem(Properties settings) {
        super(settings);
    }

    @Override
    public InteractionResult use(Level world, Player user, InteractionHand hand) {
        ItemStack itemStack = user.getItemInHand(hand);

        // All the work happens on the server; on the client this falls straight through to
        // SUCCESS.
        if (!world.isClientSide()) {
            EyeData data = itemStack.get(ModComponents.EYE_DATA);
            String profileId;
            int color;
            String portalStyle;

            // Stacks with the EYE_DATA component carry their own profile. Stacks without it derive
            // the profile from the item itself and take color and style from the config, using
            // white and "ritual" when that profile is missing.
            if (data != null) {
                profileId = data.profileId();
                if ("leerenschwinge_test".equals(profileId))
                    profileId = "leerenschwinge";
                color = data.color();
                portalStyle = data.portalStyle();
            } else {
                GatewayDifficulty legacy = GatewayDifficulty.fromItem(this);
                profileId = legacy.asString();
                GatewayConfig.DifficultyConfig profile = GatewayConfig.getInstance().getProfile(profileId);
                color = profile != null ? profile.getColorRGB() : 0xFFFFFF;
                portalStyle = profile != null ? profile.getPortalStyle() : "ritual";
            }

            // The golden rune key item always uses this profile id, whatever its component says.
            if (this == ModItems.GOLDEN_RUNE_KEY)
                profileId = "golden_rune_gate";

            String currentDimension = world.dimension().identifier().toString();
            // The resolved profile may have a different id than the key for this dimension. In
            // that case the thrown entity takes the resolved profile's id, color and style instead
            // of the stack's.
            GatewayConfig.DifficultyConfig profile =
                    GatewayConfig.getInstance().resolveKeyProfile(profileId, currentDimension);
            if (profile == null || !profile.isActivatableIn(currentDimension)) {
                user.sendSystemMessage(
                        GatewayKeyActivationMessages.blockedDimension(
                                GatewayConfig.getInstance(), profileId, currentDimension));
                return InteractionResult.FAIL;
            }
            CoordinateRegionSettings.GuidancePoint guidance =
                    profile.getCoordinateRegions().guidanceTarget(user.getX(), user.getY(), user.getZ());
            // The day/night condition is only checked when there is no guidance target; a guided
            // throw ignores the clock.
            if (guidance == null && !profile.getEyeTimeCondition()
                    .allows(world.getOverworldClockTime(), world.dimensionType().hasFixedTime())) {
                user.sendSystemMessage(GatewayKeyActivationMessages.failure(
                        profile, GatewaySpawnFailure.NIGHT_REQUIRED, false));
                return InteractionResult.FAIL;
            }
            if (!profileId.equals(profile.getId())) {
                profileId = profile.getId();
                color = profile.getColorRGB();
                portalStyle = profile.getPortalStyle();
            }

            ThrownGatewayEntity thrownGateway =
                    new ThrownGatewayEntity(world, user, profileId, color, portalStyle);
            thrownGateway.setItem(itemStack);
            if (guidance != null) {
                Vec3 launch = user.getEyePosition()
                        .add(user.getLookAngle().scale(0.6));
                thrownGateway.setPos(launch.x, launch.y, launch.z);
                thrownGateway.guideTo(guidance.x(), guidance.y(), guidance.z());
            }
            // Records whether the key is used up (false in creative mode) and which player threw
            // it.
            thrownGateway.setConsumedKey(!user.getAbilities().instabuild, user.getUUID());
            // Subtracting from the pitch aims ten degrees higher. Guided throws keep the position
            // set above and get no launch velocity, while others fly at 0.45 with 0.2 inaccuracy.
            float pitch = user.getXRot() - 10.0F;
            float yaw = user.getYRot();
            if (guidance == null) {
                thrownGateway.shootFromRotation(user, pitch, yaw, 0.0F, 0.45F, 0.2F);
            }
            // If the level refuses the entity, the stack stays intact and FAIL is returned.
            if (!world.addFreshEntity(thrownGateway)) {
                user.sendSystemMessage(GatewayKeyActivationMessages.failure(
                        profile, GatewaySpawnFailure.ENTITY_SPAWN_REJECTED, false));
                return InteractionResult.FAIL;
            }

            // The random factor lies in [0.8, 1.2), so the sound pitch falls between about 0.33
            // and 0.5.
            world.playSound(
                    null,
                    user.getX(),
                    user.getY(),
                    user.getZ(),
                    SoundEvents.ENDER_EYE_LAUNCH,
                    SoundSource.NEUTRAL,
                    0.5F,
                    0.4F / (world.getRandom().nextFloat() * 0.4F + 0.8F));

            user.awardStat(Stats.ITEM_USED.get(this));

            // Shrinking comes last so that every earlier FAIL return leaves the stack untouched.
            if (!user.getAbilities().instabuild)
                itemStack.shrink(1);
        }

        return InteractionResult.SUCCESS;
    }
}

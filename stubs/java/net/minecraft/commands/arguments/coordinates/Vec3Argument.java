// Stand-in for Minecraft's Vec3Argument: three coordinates, absolute or relative (~) to the source.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.phys.Vec3;

/**
 * Stores three values then three ~ flags; unlike Minecraft, it reads no ^ local coordinates and
 * adds no 0.5 centering to whole x and z.
 */
public class Vec3Argument implements ArgumentType<double[]> {
    public static Vec3Argument vec3() {
        return new Vec3Argument();
    }

    public static Vec3 getVec3(CommandContext<CommandSourceStack> ctx, String name) {
        double[] c = ctx.getArgument(name, double[].class);
        Vec3 at = ctx.getSource().getPosition();
        return new Vec3(c[0] + (c[3] != 0 ? at.x : 0), c[1] + (c[4] != 0 ? at.y : 0), c[2] + (c[5] != 0 ? at.z : 0));
    }

    @Override
    public double[] parse(StringReader reader) throws CommandSyntaxException {
        double[] c = new double[6];
        for (int i = 0; i < 3; i++) {
            if (i > 0) {
                if (!reader.canRead() || reader.peek() != ' ') throw new CommandSyntaxException("Incomplete (expected 3 coordinates)", reader);
                reader.skip();
            }
            if (reader.canRead() && reader.peek() == '~') {
                reader.skip();
                c[i + 3] = 1;
                if (!reader.canRead() || reader.peek() == ' ') continue;
            }
            c[i] = reader.readDouble();
        }
        return c;
    }
}

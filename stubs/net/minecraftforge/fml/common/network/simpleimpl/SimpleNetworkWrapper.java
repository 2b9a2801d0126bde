// Stand-in for Forge's SimpleNetworkWrapper, written from this project's call sites; not the host's code.
package net.minecraftforge.fml.common.network.simpleimpl;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.NetworkManager;
import net.minecraftforge.fml.common.FMLCommonHandler;
import net.minecraftforge.fml.relauncher.Side;

/**
 * A message channel: a message is written to bytes behind its discriminator, crosses the
 * connection, is read back into a new message on the other end and handed to the handler
 * registered for it there, with that end's connection as the context's net handler. Delivery
 * happens at once, on the sending thread, which plays the network thread.
 */
public class SimpleNetworkWrapper {
    private final String name;
    private final Map<Class<?>, Byte> discriminators = new HashMap<Class<?>, Byte>();
    private final Map<Byte, Registration> registrations = new HashMap<Byte, Registration>();

    public SimpleNetworkWrapper(String name) {
        this.name = name;
    }

    public <REQ extends IMessage, REPLY extends IMessage> void registerMessage(
            Class<? extends IMessageHandler<REQ, REPLY>> handler, Class<REQ> message, int discriminator, Side side) {
        try {
            // Each discriminator holds only one registration here, so registering the same message
            // for both sides keeps only the last side's handler, and it then fails when sent the
            // other way; Forge keeps a separate handler for each side under the same
            // discriminator.
            registrations.put((byte) discriminator,
                    new Registration(message, handler.getConstructor().newInstance(), side));
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Could not create handler " + handler.getName(), exception);
        }
        discriminators.put(message, (byte) discriminator);
    }

    public void sendTo(IMessage message, EntityPlayerMP player) {
        if (player.field_71135_a != null) {
            transmit(message, player.field_71135_a.func_147362_b());
        }
    }

    public void sendToServer(IMessage message) {
        if (Minecraft.func_71410_x().func_147114_u() != null) {
            transmit(message, Minecraft.func_71410_x().func_147114_u().func_147298_b());
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void transmit(IMessage message, NetworkManager from) {
        NetworkManager to = from.getRemote();
        if (!from.func_150724_d() || to == null) {
            return;
        }
        Byte discriminator = discriminators.get(message.getClass());
        if (discriminator == null) {
            throw new IllegalArgumentException("Unregistered message on channel " + name + ": " + message.getClass());
        }
        ByteBuf buffer = Unpooled.buffer();
        buffer.writeByte(discriminator);
        message.toBytes(buffer);

        Registration registration = registrations.get(buffer.readByte());
        Side receivingSide = to.isClientSide() ? Side.CLIENT : Side.SERVER;
        if (registration.side != receivingSide) {
            throw new IllegalStateException(message.getClass().getName() + " is handled on " + registration.side);
        }
        IMessage received;
        try {
            received = registration.message.getConstructor().newInstance();
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException(exception);
        }
        received.fromBytes(buffer);
        IMessage reply = ((IMessageHandler) registration.handler).onMessage(received,
                new MessageContext(to.func_150729_e(), receivingSide));
        if (reply != null) {
            transmit(reply, to);
        }
    }

    private static final class Registration {
        final Class<? extends IMessage> message;
        final IMessageHandler<?, ?> handler;
        final Side side;

        Registration(Class<? extends IMessage> message, IMessageHandler<?, ?> handler, Side side) {
            this.message = message;
            this.handler = handler;
            this.side = side;
        }
    }
}

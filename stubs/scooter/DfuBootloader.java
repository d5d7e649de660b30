package scooter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.zip.CRC32;

/**
 * Stand-in for the scooter in DFU mode (the device can't be had here): the Secure DFU bootloader that
 * the Nordic DFU service talks to over GATT. It receives the init packet (command object) and the
 * image (data objects), answers Select, Create, Set PRN, Calculate Checksum (offset + CRC32 of what
 * arrived) and Execute; the executed init packet gives app_size and fw_version. When the whole image
 * is executed it installs it (onInstalled) and resets, dropping the link.
 * listen(address, ...) puts one behind the next GATT connections to address (under Robolectric).
 */
public final class DfuBootloader {

    private static final UUID SERVICE = UUID.fromString("0000fe59-0000-1000-8000-00805f9b34fb");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int MAX_OBJECT = 4096;
    private static final int SUCCESS = 1, NOT_SUPPORTED = 2, INVALID_OBJECT = 5;

    private final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final Endpoint controlPoint = new Endpoint("8ec90001-f315-4f60-9fb8-838830daea50",
            BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    private final Endpoint packet = new Endpoint("8ec90002-f315-4f60-9fb8-838830daea50",
            BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
    private final BluetoothGatt gatt;
    private final BluetoothGattCallback callback;
    private final BiConsumer<Long, byte[]> onInstalled;
    /** Received bytes of the command (index 1) and data (index 2) objects. */
    private final ByteArrayOutputStream[] objects = {null, new ByteArrayOutputStream(), new ByteArrayOutputStream()};
    private int type = 1;
    private int executed;
    private long appSize = -1, fwVersion = -1;

    private DfuBootloader(BluetoothGatt gatt, BluetoothGattCallback callback, BiConsumer<Long, byte[]> onInstalled) {
        this.gatt = gatt;
        this.callback = callback;
        this.onInstalled = onInstalled;
        controlPoint.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE) {
            @Override
            public boolean setValue(byte[] value) {
                // Robolectric reports the write before the client waits for it; report it again later, as a device does.
                if (!Arrays.equals(value, getValue())) later(() -> callback.onDescriptorWrite(gatt, this, BluetoothGatt.GATT_SUCCESS));
                return super.setValue(value);
            }
        });
        service.addCharacteristic(controlPoint);
        service.addCharacteristic(packet);
    }

    /**
     * Under Robolectric: each new GATT connection to address meets a bootloader, until one has
     * installed an image; onInstalled gets its fw_version and the image.
     */
    public static void listen(String address, BiConsumer<Long, byte[]> onInstalled) {
        try {
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
            Object shadow = shadow(device);
            Class<?> type = Class.forName("org.robolectric.shadows.ShadowBluetoothDevice$BluetoothGattConnectionInterceptor");
            Method set = shadow.getClass().getMethod("setGattConnectionInterceptor", type);
            set.invoke(shadow, Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
                if (!method.getName().equals("onNewGattConnection")) return null;
                BluetoothGatt gatt = (BluetoothGatt) args[0];
                Object client = shadow(gatt);
                BluetoothGattCallback callback = (BluetoothGattCallback) client.getClass().getMethod("getGattCallback").invoke(client);
                DfuBootloader loader = new DfuBootloader(gatt, callback, (version, image) -> {
                    try {
                        set.invoke(shadow, (Object) null);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                    onInstalled.accept(version, image);
                });
                client.getClass().getMethod("addDiscoverableService", BluetoothGattService.class).invoke(client, loader.service);
                client.getClass().getMethod("notifyConnection", String.class).invoke(client, address);
                return null;
            }));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object shadow(Object instance) throws ReflectiveOperationException {
        return Class.forName("org.robolectric.shadow.api.Shadow").getMethod("extract", Object.class).invoke(null, instance);
    }

    /** A characteristic that takes what the client writes into it. */
    private final class Endpoint extends BluetoothGattCharacteristic {
        Endpoint(String uuid, int properties) {
            super(UUID.fromString(uuid), properties, PERMISSION_WRITE);
        }

        @Override
        public boolean setValue(byte[] value) {
            super.setValue(value);
            if (this == packet) objects[type].write(value, 0, value.length);
            else command(value);
            return true;
        }

        void answer(byte[] value) {
            super.setValue(value);
            callback.onCharacteristicChanged(gatt, this);
        }
    }

    private void command(byte[] request) {
        int op = request[0];
        ByteBuffer response = ByteBuffer.allocate(15).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0x60).put((byte) op);
        switch (op) {
            case 0x06: // Select: max size, offset, CRC
                type = request[1];
                response.put((byte) SUCCESS).putInt(MAX_OBJECT);
                checksum(response);
                break;
            case 0x01: // Create: a new command object, or the data object after the executed bytes
                type = request[1];
                byte[] kept = Arrays.copyOf(objects[type].toByteArray(), type == 1 ? 0 : executed);
                objects[type].reset();
                objects[type].write(kept, 0, kept.length);
                response.put((byte) SUCCESS);
                break;
            case 0x02: // Set PRN
                response.put((byte) SUCCESS);
                break;
            case 0x03: // Calculate Checksum
                response.put((byte) SUCCESS);
                checksum(response);
                break;
            case 0x04: // Execute
                response.put((byte) execute());
                break;
            default:
                response.put((byte) NOT_SUPPORTED);
        }
        controlPoint.answer(Arrays.copyOf(response.array(), response.position()));
        if (op == 0x04 && type == 2 && executed == appSize) {
            byte[] image = objects[2].toByteArray();
            later(() -> {
                onInstalled.accept(fwVersion, image);
                callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
            });
        }
    }

    private static void later(Runnable action) {
        new Thread(() -> {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
            action.run();
        }).start();
    }

    private void checksum(ByteBuffer response) {
        byte[] bytes = objects[type].toByteArray();
        CRC32 crc = new CRC32();
        crc.update(bytes);
        response.putInt(bytes.length).putInt((int) crc.getValue());
    }

    private int execute() {
        byte[] bytes = objects[type].toByteArray();
        if (type == 1) {
            appSize = initField(bytes, 7);
            fwVersion = initField(bytes, 1);
            executed = 0;
            objects[2].reset();
            return appSize > 0 ? SUCCESS : INVALID_OBJECT;
        }
        if (appSize < 0 || bytes.length > appSize) return INVALID_OBJECT;
        executed = bytes.length;
        return SUCCESS;
    }

    /** A field of the init packet's InitCommand (Packet.command or Packet.signed_command.command, then .init); -1 if absent. */
    private static long initField(byte[] init, int field) {
        try {
            long[] command = find(init, 0, init.length, 1);
            if (command == null) {
                long[] signed = find(init, 0, init.length, 2);
                command = signed == null ? null : find(init, (int) signed[0], (int) signed[1], 1);
            }
            long[] initCommand = command == null ? null : find(init, (int) command[0], (int) command[1], 2);
            long[] value = initCommand == null ? null : find(init, (int) initCommand[0], (int) initCommand[1], field);
            return value == null ? -1 : value[0];
        } catch (ArrayIndexOutOfBoundsException e) {
            return -1;
        }
    }

    /** Protobuf field in b[from, to): {value} for a varint, {start, end} for a length-delimited one. */
    private static long[] find(byte[] b, int from, int to, int field) {
        int[] pos = {from};
        while (pos[0] < to) {
            long key = varint(b, pos);
            int wire = (int) (key & 7);
            if (wire == 0) {
                long value = varint(b, pos);
                if (key >>> 3 == field) return new long[]{value};
            } else if (wire == 2) {
                int length = (int) varint(b, pos);
                if (key >>> 3 == field) return new long[]{pos[0], pos[0] + length};
                pos[0] += length;
            } else {
                pos[0] += wire == 5 ? 4 : 8;
            }
        }
        return null;
    }

    private static long varint(byte[] b, int[] pos) {
        long value = 0;
        for (int shift = 0; ; shift += 7) {
            byte next = b[pos[0]++];
            value |= (long) (next & 0x7f) << shift;
            if (next >= 0) return value;
        }
    }
}

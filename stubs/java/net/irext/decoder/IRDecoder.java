/*
 * Stand-in for the IRext decoder (the native library that turns an IRext code-set binary and a key
 * into an infrared pattern), which no package registry serves. This is not its API nor its
 * algorithm: it frames a few bytes computed from the binary, the key and, for air conditioners,
 * the state, as pulse-distance bits on a 38 kHz carrier, so that each code set, key and state gives
 * its own pattern.
 */
package net.irext.decoder;

public final class IRDecoder {

    /** Carrier frequency in Hz. */
    public static final int FREQUENCY = 38000;

    private static final int HEADER_MARK = 9000;
    private static final int HEADER_SPACE = 4500;
    private static final int BIT_MARK = 560;
    private static final int ZERO_SPACE = 560;
    private static final int ONE_SPACE = 1690;

    private final byte[] binary;
    private final int checksum;

    /** @param binary the code set's binary as the index server sends it */
    public IRDecoder(byte[] binary) {
        if (binary == null || binary.length == 0) {
            throw new IllegalArgumentException("empty code set");
        }
        this.binary = binary.clone();
        this.checksum = crc16(this.binary);
    }

    public int getFrequency() {
        return FREQUENCY;
    }

    /** Pattern (alternating on/off durations in microseconds) of a key of a non-AC remote. */
    public int[] decode(int key) {
        return frame(new int[] {
                checksum >> 8, checksum & 0xff, key & 0xff, ~key & 0xff, codeByte(key)
        });
    }

    /** Pattern of an air-conditioner key sent with the given state. */
    public int[] decodeAC(int key, int power, int mode, int temperature, int windSpeed, int windDir) {
        int[] data = {
                checksum >> 8, checksum & 0xff, key & 0xff, power & 0xff, mode & 0xff,
                temperature & 0xff, windSpeed & 0xff, windDir & 0xff, codeByte(key), 0
        };
        int sum = 0;
        for (int i = 0; i < data.length - 1; i++) {
            sum += data[i];
        }
        data[data.length - 1] = sum & 0xff;
        return frame(data);
    }

    /** The code set's byte for a key. */
    private int codeByte(int key) {
        return binary[Math.floorMod(key, binary.length)] & 0xff;
    }

    /** Header, then each byte least significant bit first, then a closing mark. */
    private static int[] frame(int[] data) {
        int[] pattern = new int[2 + data.length * 16 + 1];
        int p = 0;
        pattern[p++] = HEADER_MARK;
        pattern[p++] = HEADER_SPACE;
        for (int b : data) {
            for (int bit = 0; bit < 8; bit++) {
                pattern[p++] = BIT_MARK;
                pattern[p++] = ((b >> bit) & 1) == 1 ? ONE_SPACE : ZERO_SPACE;
            }
        }
        pattern[p] = BIT_MARK;
        return pattern;
    }

    /** CRC-16/CCITT-FALSE. */
    private static int crc16(byte[] bytes) {
        int crc = 0xffff;
        for (byte value : bytes) {
            crc ^= (value & 0xff) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) & 0xffff : (crc << 1) & 0xffff;
            }
        }
        return crc;
    }
}

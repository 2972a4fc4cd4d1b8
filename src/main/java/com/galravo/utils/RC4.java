/*
 * Implements the RC4 stream cipher over byte arrays, plus hex conversion helpers. Every crypt call
 * rebuilds the permutation in state from userKey through makeKey, so output always starts at the
 * beginning of the keystream, and running crypt twice with the same key restores the input. One
 * instance shares state, x and y across calls, which is why the array-writing crypt is
 * synchronized.
 */
package com.galravo.utils;

public final class RC4 {
    private byte[] state;
    private byte[] userKey;
    private int x, y;


    public RC4(byte[] key)
    {
        state = new byte[256];
        userKey = key;
    }

    /**
     * Only stores the key; it takes effect when the next crypt call runs makeKey.
     */
    public final void setKey(byte[] key)
    {
        userKey = key;
    }

    /**
     * One keystream step: it advances x, moves y by state[x], swaps those two entries and returns
     * the entry at their sum, all modulo 256.
     */
    private byte arcfour_byte()
    {
        int xorIndex;

        x = (x + 1) & 0xff;
        y = ((state[x] & 0xff) + y) & 0xff;

        byte tmp = state[x];
        state[x] = state[y];
        state[y] = tmp;

        xorIndex = ((state[x] & 0xff) + (state[y] & 0xff)) & 0xff;

        return state[xorIndex];
    }

    /**
     * A null or empty key makes makeKey throw before any byte is written. There are no bounds
     * checks: input must hold offset+length bytes and output must have room for length bytes from
     * outputOff, or an ArrayIndexOutOfBoundsException escapes.
     */
    public synchronized void crypt(byte[] input, int offset, int length, byte[] output, int outputOff) throws Exception
    {
        int i, j;

        i = offset;
        int last = offset + length;
        j = outputOff;
        makeKey(userKey);
        while (i < last) {

            output[j] = (byte) (((int) input[i] ^ (int) arcfour_byte()) & 0xff);  /* RC4的特征数据流和明文进行异或操作 */
            i++;
            j++;
        }
    }

    public final byte[] crypt(byte[] input, int offset, int length) throws Exception
    {
        byte[] output = new byte[length];

        crypt(input, offset, length, output, 0);

        return output;
    }

    public final byte[] crypt(byte[] input) throws Exception
    {
        byte[] output = new byte[input.length];

        crypt(input, 0, input.length, output, 0);

        return output;
    }


    public void makeKey(byte[] pass) throws Exception {
        if(pass == null || pass.length <= 0)
            throw new Exception("Invalid user key.");
        int key_len = pass.length;
        int k = 0;
        int j = 0;
        x = 0;
        y = 0;
        for(short i = 0; i < 256; i++)
            state[i] = (byte) i;

        for(short i = 0; i < 256; i++) {
            // state[i] is added as a signed byte. A negative byte differs from its unsigned value
            // by 256 and the sum is masked with 0xff, so the result matches the unsigned sum.
            j = ((pass[k] & 0xff) + state[i] + j) & 0xff;
            byte tmp = state[i];
            state[i] = state[j];
            state[j] = tmp;
            k++;
            k %= key_len;
        }
    }

    /**
     * Two characters make one byte, high nibble first. Characters outside 0-9, a-f and A-F become
     * 0, and an odd length throws StringIndexOutOfBoundsException on the missing last character.
     * Example: "1aF0" gives 0x1A, 0xF0.
     */
    public static byte[] hexStrToBytes(String hexString)
    {
        if(hexString == null || hexString.length() <= 0)
            return null;

        int len = hexString.length();
        byte[] bytes = new byte[len >> 1];
        for(int i = 0; i < len; i+=2)
            bytes[i >> 1] = (byte) ((char2nibble(hexString.charAt(i)) << 4) + char2nibble(hexString.charAt(i + 1)));

        return bytes;
    }

    /**
     * Output is uppercase, two characters per byte, so it round-trips through hexStrToBytes; null
     * gives an empty string.
     */
    public static String toHexString(byte[] bytes)
    {
        StringBuffer sb = new StringBuffer();
        byte b1, b2;

        if(bytes != null)
            for(int i = 0; i < bytes.length; i++){
                b1 = (byte) ((bytes[i] & 0xf0) >> 4);
                b2 = (byte) (bytes[i] & 0xf);
                sb.append(nibble2char(b1));
                sb.append(nibble2char(b2));
            }

        return sb.toString();
    }


    public static void main(String[] args)
    {
        new RC4("KEY_PLACEHOLDER".getBytes());
        new RC4("ABCDEFGH".getBytes());

        try {
            RC4 rcobj = new RC4("YOUR_RC4_KEY".getBytes());
            System.out.print(toHexString(rcobj.crypt("!10!".getBytes())));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static byte char2nibble(char inp)
    {
        byte oup;

        if(inp >= 'a' && inp <= 'f')
            oup = (byte)(inp - 'a' + 10);
        else if(inp >= 'A' && inp <= 'F')
            oup = (byte)(inp - 'A' + 10);
        else if(inp >= '0' && inp <= '9')
            oup = (byte)(inp - '0');
        else
            oup = 0;

        return oup;
    }

    private static char nibble2char(byte nibble)
    {
        char oup;

        nibble &= 0xf;
        if(nibble < 10)
            oup = (char)('0' + nibble);
        else
            oup = (char)('A' + nibble - 10);

        return oup;
    }
}

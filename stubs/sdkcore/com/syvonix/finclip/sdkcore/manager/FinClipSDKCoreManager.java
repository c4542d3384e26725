/*
 * Replaces com.syvonix.finclip.sdkcore.manager.FinClipSDKCoreManager, the native crypto core that
 * has no public package. Only the members the app calls are here, and the crypto work is done with
 * BouncyCastle: SM3 and SHA-256 digests, SM4 for the content codec, SM2 for the nonce and key pairs.
 *
 * What it does not do:
 * - It holds no key of the maker and makes none. decodeKeyBySM/decodeKey, the SDK-key (and
 *   certificate) decoders, return null, so the SDK key licence check keeps refusing every key.
 * - The content codec (encodeContentBySM/decodeContentBySM) uses this stand-in's own SM4 key,
 *   derived below from its own label; it reads and writes this app's caches, but text made by the
 *   native core, or by a server expecting it, is not readable with it.
 * - The ftpkg format is private: makeOpenFtpkg, makeFileReadInFtpkg and makeDecompress report
 *   "not supported" (handle 0, null, non-zero result), as their callers handle a failure.
 */
package com.syvonix.finclip.sdkcore.manager;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class FinClipSDKCoreManager {

    /** Marks text made by encodeContentBySM when it is stored; decodeContentBySM expects it. */
    private static final String SM_PREFIX = "__&SM&__";

    private static final X9ECParameters SM2_CURVE = GMNamedCurves.getByName("sm2p256v1");
    private static final ECDomainParameters SM2_DOMAIN = new ECDomainParameters(
            SM2_CURVE.getCurve(), SM2_CURVE.getG(), SM2_CURVE.getN(), SM2_CURVE.getH());

    /** The stand-in's own SM4 key: the first 16 bytes of SM3 over its label. */
    private static final byte[] CONTENT_KEY = contentKey();

    private final SecureRandom random = new SecureRandom();

    private FinClipSDKCoreManager() {
    }

    public static class Builder {
        public FinClipSDKCoreManager build() {
            return new FinClipSDKCoreManager();
        }
    }

    /** SM3 digest of the UTF-8 text, as lower-case hex. */
    public String messageDigestBySM(String content) {
        return digest(new SM3Digest(), content);
    }

    /** SHA-256 digest of the UTF-8 text, as lower-case hex. */
    public String messageDigestBySHA(String content) {
        return digest(new SHA256Digest(), content);
    }

    /** SM4 (ECB, PKCS7) of the UTF-8 text, as lower-case hex without the "__&SM&__" mark. */
    public String encodeContentBySM(String content) {
        if (content == null) {
            return null;
        }
        try {
            return Hex.toHexString(sm4(true, content.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reverses encodeContentBySM for text that carries the "__&SM&__" mark; text without it is
     * returned as it is, and text that cannot be decoded gives an empty string.
     */
    public String decodeContentBySM(String content) {
        if (content == null || !content.startsWith(SM_PREFIX)) {
            return content;
        }
        try {
            byte[] plain = sm4(false, Hex.decode(content.substring(SM_PREFIX.length())));
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * SM2-encrypts the UTF-8 text (C1C3C2) with a public key given in Base64, either the raw x||y
     * (64 bytes) or the uncompressed point; the result is Base64.
     */
    public String encodeBySM2(String content, String publicKey) {
        byte[] point = Base64.decode(publicKey);
        if (point.length == 64) {
            byte[] full = new byte[65];
            full[0] = 0x04;
            System.arraycopy(point, 0, full, 1, 64);
            point = full;
        }
        ECPublicKeyParameters key =
                new ECPublicKeyParameters(SM2_CURVE.getCurve().decodePoint(point), SM2_DOMAIN);
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        engine.init(true, new ParametersWithRandom(key, random));
        byte[] data = content.getBytes(StandardCharsets.UTF_8);
        try {
            return Base64.toBase64String(engine.processBlock(data, 0, data.length));
        } catch (Exception e) {
            return null;
        }
    }

    /** Reverses encodeBySM2 with a Base64 private key (the raw 32-byte d, as sM2Key gives it). */
    public String decodeBySM2(String content, String privateKey) {
        ECPrivateKeyParameters key =
                new ECPrivateKeyParameters(new BigInteger(1, Base64.decode(privateKey)), SM2_DOMAIN);
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        engine.init(false, key);
        byte[] data = Base64.decode(content);
        try {
            return new String(engine.processBlock(data, 0, data.length), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A new SM2 key pair: "publicKey" is Base64 of the raw x||y, "privateKey" Base64 of the raw d.
     */
    public Map<String, String> getSM2Key() {
        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        generator.init(new ECKeyGenerationParameters(SM2_DOMAIN, random));
        AsymmetricCipherKeyPair pair = generator.generateKeyPair();
        byte[] point = ((ECPublicKeyParameters) pair.getPublic()).getQ().getEncoded(false);
        byte[] raw = new byte[64];
        System.arraycopy(point, 1, raw, 0, 64);
        BigInteger d = ((ECPrivateKeyParameters) pair.getPrivate()).getD();
        Map<String, String> keys = new HashMap<>();
        keys.put("publicKey", Base64.toBase64String(raw));
        keys.put("privateKey", Base64.toBase64String(BigIntegers.asUnsignedByteArray(32, d)));
        return keys;
    }

    /** SDK-key decoder: the key format is the maker's licence, so this stand-in decodes none. */
    public String decodeKeyBySM(String key) {
        return null;
    }

    /** SDK-key decoder: the key format is the maker's licence, so this stand-in decodes none. */
    public String decodeKey(String key) {
        return null;
    }

    /** ftpkg is a private format: no package is opened, the handle is 0. */
    public long makeOpenFtpkg(String path) {
        return 0L;
    }

    /** ftpkg is a private format: nothing is read. */
    public byte[] makeFileReadInFtpkg(long handle, String path) {
        return null;
    }

    /** ftpkg is a private format: decompression is not supported, the result is -1 (0 = done). */
    public int makeDecompress(String sourcePath, String destPath) {
        return -1;
    }

    private static String digest(Digest digest, String content) {
        byte[] data = content.getBytes(StandardCharsets.UTF_8);
        digest.update(data, 0, data.length);
        byte[] out = new byte[digest.getDigestSize()];
        digest.doFinal(out, 0);
        return Hex.toHexString(out);
    }

    private static byte[] sm4(boolean encrypt, byte[] data) throws Exception {
        PaddedBufferedBlockCipher cipher =
                new PaddedBufferedBlockCipher(new SM4Engine(), new PKCS7Padding());
        cipher.init(encrypt, new KeyParameter(CONTENT_KEY));
        byte[] out = new byte[cipher.getOutputSize(data.length)];
        int length = cipher.processBytes(data, 0, data.length, out, 0);
        length += cipher.doFinal(out, length);
        byte[] result = new byte[length];
        System.arraycopy(out, 0, result, 0, length);
        return result;
    }

    private static byte[] contentKey() {
        byte[] label = "sdkcore stand-in content key".getBytes(StandardCharsets.UTF_8);
        SM3Digest digest = new SM3Digest();
        digest.update(label, 0, label.length);
        byte[] hash = new byte[digest.getDigestSize()];
        digest.doFinal(hash, 0);
        byte[] key = new byte[16];
        System.arraycopy(hash, 0, key, 0, 16);
        return key;
    }
}

/*
 * Checks RSA signatures over strings. generatePublicKey turns a Base64 X.509 key string into an
 * RSA PublicKey, and verify checks a Base64 SHA1withRSA signature over the data with that key.
 * verify logs and returns false on a mismatch or on any exception. The object holds no state, so
 * callers build the key first and pass it in.
 */
package com.beltatia.platform.services.purchases.google.verifier

import android.util.Base64
import com.eldatec.libs.core.Logger
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.PublicKey
import java.security.Signature
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec

internal object Security {

    private const val KEY_FACTORY_ALGORITHM = "RSA"
    private const val SIGNATURE_ALGORITHM = "SHA1withRSA"

    /**
     * Generates a PublicKey instance from a string containing the Base64-encoded public key.
     *
     * @param encodedPublicKey
     * Base64-encoded public key
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeySpecException
     */
    @Throws(NoSuchAlgorithmException::class, InvalidKeySpecException::class)
    fun generatePublicKey(encodedPublicKey: String?): PublicKey {
        // The decoded bytes must be a DER X.509 SubjectPublicKeyInfo, or generatePublic throws
        // InvalidKeySpecException. This method does not catch it, so callers must.
        val decodedKey = Base64.decode(encodedPublicKey,Base64.DEFAULT)
        val keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM)
        return keyFactory.generatePublic(X509EncodedKeySpec(decodedKey))
    }

    /**
     * Verifies that the signature matches the computed signature on the data.
     * Returns true if the data is correctly signed.
     *
     * @param publicKey  public key used to check the signature
     * @param signedData data that was signed
     * @param signature  Base64-encoded signature
     * @return true if the data and signature match
     */
    fun verify(publicKey: PublicKey?, signedData: String, signature: String?): Boolean {
        // Starts false, so any exception thrown below leaves the result as a failed verification.
        var verified = false
        try {
            val signatureAlgorithm = Signature.getInstance(SIGNATURE_ALGORITHM)
            signatureAlgorithm.run {
                initVerify(publicKey)
                // Kotlin's toByteArray defaults to UTF-8, so the signer must have signed the UTF-8
                // bytes of this exact string.
                update(signedData.toByteArray())
                // Inside run, this verify resolves to Signature.verify on the decoded bytes, not
                // to this object's own verify.
                verified = verify(Base64.decode(signature,Base64.DEFAULT))
            }
            if (!verified) {
                Logger.warn(Security::class.java, "Signature verification failed.")
            }
        } catch (e: Exception) {
            // A bad key, malformed Base64 or wrong-length signature is logged here rather than
            // rethrown, so the method returns false.
            Logger.warn(Security::class.java, e.message, e)
        }
        return verified
    }

}

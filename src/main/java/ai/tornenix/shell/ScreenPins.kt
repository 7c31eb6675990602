package ai.tornenix.shell

import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import tornenix.protocol.DeviceStateScreenPin

/**
 * The screen PIN verifier. The plaintext is typed on the device: [matches] derives a key from it and
 * compares the result constant-time with the stored hash.
 *
 * The derivation is PBKDF2-HMAC-SHA256. The first block comes from [Mac]; the remaining iterations
 * run on a hand-written SHA-256 compression.
 */
object ScreenPins {
  /**
   * Anchored, so only a string made entirely of 6 to 12 ASCII digits passes; no signs, spaces or
   * other numerals.
   */
  private val DIGITS = Regex("^[0-9]{6,12}$")

  /** Whether [digits] is a PIN shape the shell will accept, before anything is derived. */
  fun isPin(digits: String): Boolean = DIGITS.matches(digits)

  fun matches(
    digits: String,
    v: DeviceStateScreenPin,
  ): Boolean {
    if (!isPin(digits) || v.alg != "pbkdf2-sha256") return false
    // Bounds the work per attempt and keeps the toInt() below lossless, since 10,000,000 fits in
    // an Int.
    if (v.iterations !in 100_000L..10_000_000L) return false
    // A malformed salt or hash is a mismatch, never a throw.
    val salt = runCatching { Base64.getUrlDecoder().decode(v.salt) }.getOrNull() ?: return false
    val expected = runCatching { Base64.getUrlDecoder().decode(v.hash) }.getOrNull() ?: return false
    // 16-byte salt; a 32-byte hash is exactly one PBKDF2 block, which is all pbkdf2 produces.
    if (salt.size != 16 || expected.size != 32) return false
    val password = digits.toByteArray(Charsets.US_ASCII)
    // The typed PIN is a password; its working copy must not outlive this call.
    try {
      val derived = pbkdf2(password, salt, v.iterations.toInt())
      // Constant-time compare, so timing does not show how many leading bytes matched.
      return MessageDigest.isEqual(derived, expected)
    } finally {
      // Runs on every exit, including a throw from pbkdf2.
      password.fill(0)
    }
  }

  // --- PBKDF2-HMAC-SHA256 ----------------------------------------------------------------------
  // dkLen 32 is one SHA-256 output, so there is exactly one block to compute.

  fun pbkdf2(
    password: ByteArray,
    salt: ByteArray,
    iterations: Int,
  ): ByteArray {
    // Iteration 1 is u1 itself; the loop below runs the remaining iterations - 1.
    require(iterations >= 1)
    val mac = Mac.getInstance("HmacSHA256")
    mac.init(SecretKeySpec(password, "HmacSHA256"))
    mac.update(salt)
    // Big-endian block index 1, for the first and only block.
    mac.update(byteArrayOf(0, 0, 0, 1))
    val u1 = mac.doFinal() // HMAC-SHA256 is exactly 32 bytes.

    // HMAC's H(K): a key longer than one block is hashed first, then padded to 64 bytes.
    val block = (if (password.size > 64) MessageDigest.getInstance("SHA-256").digest(password) else password).copyOf(64)

    // The keyed inner and outer states are the same for every iteration: compress them once and
    // start each inner and outer hash from the result.
    val w = IntArray(64)
    // inner is the keyed inner state and outer the keyed outer state; neither changes after these two
    // compressions.
    val inner = IntArray(8)
    val outer = IntArray(8)
    compress(Sha256.IV, words(ByteArray(64) { (block[it].toInt() xor 0x36).toByte() }), inner, w)
    compress(Sha256.IV, words(ByteArray(64) { (block[it].toInt() xor 0x5C).toByte() }), outer, w)
    block.fill(0)

    // A 32-byte message after the 64-byte key block: the 0x80 terminator, then the length of 768 bits.
    val msg = IntArray(16)
    // Int.MIN_VALUE is 0x80000000, the 0x80 byte right after the 8 message words; 768 = (64 + 32)
    // * 8 bits.
    msg[8] = Int.MIN_VALUE
    msg[15] = 768
    // t is the running XOR of U1, U2, ... and starts as U1.
    var u = words(u1)
    val t = u.copyOf()
    val digest = IntArray(8)
    // Each pass is U = HMAC(P, U): inner hash of U, then outer hash of that digest.
    repeat(iterations - 1) {
      // Only words 0..7 are overwritten, so the padding in words 8..15 stays valid for both
      // compressions.
      u.copyInto(msg)
      compress(inner, msg, digest, w)
      digest.copyInto(msg)
      compress(outer, msg, u, w)
      for (i in 0 until 8) t[i] = t[i] xor u[i]
    }

    // Big-endian: byte 0 is the top 8 bits of t[0], byte 3 its lowest.
    return ByteArray(32) { (t[it / 4] ushr (24 - (it % 4) * 8)).toByte() }
  }

  /** A 64-byte block as the sixteen big-endian words it is. */
  private fun words(bytes: ByteArray): IntArray =
    IntArray(bytes.size / 4) { i ->
      (bytes[i * 4].toInt() and 0xFF shl 24) or
        (bytes[i * 4 + 1].toInt() and 0xFF shl 16) or
        (bytes[i * 4 + 2].toInt() and 0xFF shl 8) or
        (bytes[i * 4 + 3].toInt() and 0xFF)
    }

  private object Sha256 {
    /**
     * Literals above 0x7FFFFFFF are Long; toInt() keeps the same 32 bits as a negative Int.
     */
    val K =
      longArrayOf(
        0x428A2F98,
        0x71374491,
        0xB5C0FBCF,
        0xE9B5DBA5,
        0x3956C25B,
        0x59F111F1,
        0x923F82A4,
        0xAB1C5ED5,
        0xD807AA98,
        0x12835B01,
        0x243185BE,
        0x550C7DC3,
        0x72BE5D74,
        0x80DEB1FE,
        0x9BDC06A7,
        0xC19BF174,
        0xE49B69C1,
        0xEFBE4786,
        0x0FC19DC6,
        0x240CA1CC,
        0x2DE92C6F,
        0x4A7484AA,
        0x5CB0A9DC,
        0x76F988DA,
        0x983E5152,
        0xA831C66D,
        0xB00327C8,
        0xBF597FC7,
        0xC6E00BF3,
        0xD5A79147,
        0x06CA6351,
        0x14292967,
        0x27B70A85,
        0x2E1B2138,
        0x4D2C6DFC,
        0x53380D13,
        0x650A7354,
        0x766A0ABB,
        0x81C2C92E,
        0x92722C85,
        0xA2BFE8A1,
        0xA81A664B,
        0xC24B8B70,
        0xC76C51A3,
        0xD192E819,
        0xD6990624,
        0xF40E3585,
        0x106AA070,
        0x19A4C116,
        0x1E376C08,
        0x2748774C,
        0x34B0BCB5,
        0x391C0CB3,
        0x4ED8AA4A,
        0x5B9CCA4F,
        0x682E6FF3,
        0x748F82EE,
        0x78A5636F,
        0x84C87814,
        0x8CC70208,
        0x90BEFFFA,
        0xA4506CEB,
        0xBEF9A3F7,
        0xC67178F2,
      ).map { it.toInt() }.toIntArray()

    val IV =
      intArrayOf(
        0x6A09E667,
        0xBB67AE85.toInt(),
        0x3C6EF372,
        0xA54FF53A.toInt(),
        0x510E527F,
        0x9B05688C.toInt(),
        0x1F83D9AB,
        0x5BE0CD19,
      )
  }

  private fun Int.rot(n: Int) = Integer.rotateRight(this, n)

  /**
   * One SHA-256 compression of [block] from [state] into [out], using [w] as the message schedule.
   */
  private fun compress(state: IntArray, block: IntArray, out: IntArray, w: IntArray) {
    // All additions wrap modulo 2^32, which the compression relies on.
    var i = 0
    while (i < 16) {
      w[i] = block[i]
      i++
    }
    while (i < 64) {
      val p = i - 15
      val s0 = (w[p].rot(7) xor w[p].rot(18)) xor (w[p] ushr 3)
      val p2 = i - 2
      val s1 = (w[p2].rot(17) xor w[p2].rot(19)) xor (w[p2] ushr 10)
      w[i] = w[i - 16] + s0 + w[i - 7] + s1
      i++
    }
    var va = state[0]
    var vb = state[1]
    var vc = state[2]
    var vd = state[3]
    var ve = state[4]
    var vf = state[5]
    var vg = state[6]
    var vh = state[7]
    for (t in 0 until 64) {
      val t1 = vh + ((ve.rot(6) xor ve.rot(11)) xor ve.rot(25)) + ((ve and vf) xor (ve.inv() and vg)) + Sha256.K[t] + w[t]
      val t2 = ((va.rot(2) xor va.rot(13)) xor va.rot(22)) + ((va and vb) xor (va and vc) xor (vb and vc))
      vh = vg
      vg = vf
      vf = ve
      ve = vd + t1
      vd = vc
      vc = vb
      vb = va
      va = t1 + t2
    }
    // block is read only into w above, so out may share an array with block.
    out[0] = state[0] + va
    out[1] = state[1] + vb
    out[2] = state[2] + vc
    out[3] = state[3] + vd
    out[4] = state[4] + ve
    out[5] = state[5] + vf
    out[6] = state[6] + vg
    out[7] = state[7] + vh
  }
}

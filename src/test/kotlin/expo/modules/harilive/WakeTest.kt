/*
 * Drives the wake function through HostTest's call: a socket bound to loopback port 9 is opened
 * first so it can catch the packet, then one well-formed and one malformed MAC must return 2,
 * while a lone malformed MAC must throw.
 */
package expo.modules.harilive

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class WakeTest : HostTest() {
  @Test
  fun wakeSendsAMagicPacketPerTargetAndPort() {
    DatagramSocket(9, InetAddress.getByName("127.0.0.1")).use { socket ->
      socket.soTimeout = 5_000
      assertEquals(2, call("wake", listOf("aa:bb:cc:dd:ee:ff", "not-a-mac"), listOf("127.0.0.1")))
      val packet = DatagramPacket(ByteArray(200), 200)
      socket.receive(packet)
      val mac = byteArrayOf(0xaa.toByte(), 0xbb.toByte(), 0xcc.toByte(), 0xdd.toByte(), 0xee.toByte(), 0xff.toByte())
      // Wake-on-LAN magic packet: six 0xFF bytes and then the MAC sixteen times, 6 + 16 × 6 = 102
      // bytes, which fits the 200-byte buffer; copyOf(packet.length) drops the unused tail.
      val magic = ByteArray(6) { -1 } + (1..16).fold(ByteArray(0)) { bytes, _ -> bytes + mac }
      assertArrayEquals(magic, packet.data.copyOf(packet.length))
    }
  }

  @Test
  fun wakeWithNoValidMacIsAnError() {
    val error = assertThrows(IllegalStateException::class.java) { call("wake", listOf("zz"), emptyList<String>()) }
    assertEquals("No card to wake", error.message)
  }
}

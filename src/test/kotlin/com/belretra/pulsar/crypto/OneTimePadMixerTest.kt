package com.belretra.pulsar.crypto

import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class OneTimePadMixerTest {
    @Test
    fun aPadImportedAndOpenedWithIsNotUsedAgainToSealAReply() {
        val sender = OneTimePadMixer()
        val receiver = OneTimePadMixer()
        val pad = sender.generate()
        receiver.importPad(sender.export(pad.id)!!)
        val text = "집결지 B 변경".toByteArray(Charsets.UTF_8)
        assertTrue(receiver.open(sender.seal(text)!!)!!.contentEquals(text))
        // the opened pad is burnt (zeroed): no pad is left to seal the reply with
        assertNull(receiver.seal("확인".toByteArray(Charsets.UTF_8)))
    }
}

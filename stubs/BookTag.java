// Stand-in for a library book's ISO 15693 (NfcV) RFID tag held to the phone: a device that can't be had here.
// It plays the phone's NFC service for one tag, so the app's own NfcV.get(tag) and transceive() run through it.
package stubs;

import android.nfc.INfcTag;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.NfcV;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.nio.charset.StandardCharsets;

public class BookTag extends INfcTag.Default {
    public final byte[] uid;  // as the air interface carries it, least significant byte first
    public byte afi;
    public final byte[] blocks = new byte[8 * 4];  // the item identifier in ASCII, NUL-padded
    public final Tag tag;
    public boolean answers = true;  // false: the tag stays in the field but gives no answer, as at its edge

    /** A tag that answers as NfcV; with nfcV false, one that offers only NfcA. */
    public BookTag(byte[] uid, int afi, String itemIdentifier, boolean nfcV) {
        this.uid = uid;
        this.afi = (byte) afi;
        byte[] id = itemIdentifier.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(id, 0, blocks, 0, Math.min(id.length, blocks.length));
        Bundle extras = new Bundle();
        extras.putByte(NfcV.EXTRA_RESP_FLAGS, (byte) 0);
        extras.putByte(NfcV.EXTRA_DSFID, (byte) 0);
        tag = new Tag(uid, new int[]{nfcV ? TagTechnology.NFC_V : TagTechnology.NFC_A},
                new Bundle[]{extras}, 1, 1L, this);
        // The phone's NFC service marks the tag connected on connect(); Robolectric's shadow of connect() doesn't.
        tag.setConnectedTechnology(nfcV ? TagTechnology.NFC_V : TagTechnology.NFC_A);
    }

    @Override
    public TransceiveResult transceive(int handle, byte[] frame, boolean raw) {
        if (!answers) {
            return new TransceiveResult(TransceiveResult.RESULT_FAILURE, null);
        }
        byte[] answer = {0x01, 0x01};  // error: command not supported
        if (frame.length >= 4 && frame[1] == 0x23) {  // Read Multiple Blocks: first block, count - 1
            int from = (frame[2] & 0xFF) * 4, to = Math.min(blocks.length, from + ((frame[3] & 0xFF) + 1) * 4);
            answer = new byte[1 + to - from];
            System.arraycopy(blocks, from, answer, 1, answer.length - 1);
        } else if (frame.length >= 2 && frame[1] == 0x2B) {  // Get System Information
            answer = new byte[15];
            answer[1] = 0x0F;  // DSFID, AFI, memory size and IC reference follow
            System.arraycopy(uid, 0, answer, 2, 8);
            answer[11] = afi;
            answer[12] = 7;
            answer[13] = 3;
        } else if (frame.length >= 3 && frame[1] == 0x27) {  // Write AFI
            afi = frame[2];
            answer = new byte[]{0x00};
        }
        return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, answer);
    }

    @Override
    public boolean isPresent(int handle) {
        return true;
    }

    @Override
    public boolean isTagUpToDate(long cookie) {
        return true;
    }
}

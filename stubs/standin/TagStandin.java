// Stand-in: the radio side of an NFC tag in the phone's field. It answers the framework's tag
// service calls (android.nfc.INfcTag) that Ndef and NfcV make; the tags below add their content.
package standin;

import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.os.IBinder;

public abstract class TagStandin implements INfcTag {
    private int[] techs;

    /**
     * The Tag object the phone's NFC stack would hand to the app for this tag. Robolectric's
     * BasicTagTechnology shadow makes connect() only a flag, so the link of the first tech (the one
     * the app talks over) is held open here as the stack would after connect().
     */
    protected Tag makeTag(byte[] uid, int[] techList, Bundle[] extras) {
        techs = techList;
        Tag tag = new Tag(uid, techList, extras, 1, 0L, this);
        tag.setConnectedTechnology(techList[0]);
        return tag;
    }

    protected static Bundle ndefExtras(NdefMessage cached, int type) {
        Bundle b = new Bundle();
        b.putParcelable(Ndef.EXTRA_NDEF_MSG, cached);
        b.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 1024);
        b.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_WRITE);
        b.putInt(Ndef.EXTRA_NDEF_TYPE, type);
        return b;
    }

    @Override public int connect(int handle, int tech) { return 0; }
    @Override public int reconnect(int handle) { return 0; }
    @Override public int[] getTechList(int handle) { return techs; }
    @Override public boolean isNdef(int handle) { return true; }
    @Override public boolean isPresent(int handle) { return true; }
    @Override public TransceiveResult transceive(int handle, byte[] data, boolean raw) { return null; }
    @Override public NdefMessage ndefRead(int handle) { return null; }
    @Override public int ndefWrite(int handle, NdefMessage msg) { return -1; }
    @Override public int ndefMakeReadOnly(int handle) { return -1; }
    @Override public boolean ndefIsWritable(int handle) { return true; }
    @Override public int formatNdef(int handle, byte[] key) { return -1; }
    @Override public Tag rediscover(int handle) { return null; }
    @Override public int setTimeout(int tech, int timeout) { return 0; }
    @Override public int getTimeout(int tech) { return 0; }
    @Override public void resetTimeouts() { }
    @Override public boolean canMakeReadOnly(int ndefType) { return false; }
    @Override public int getMaxTransceiveLength(int tech) { return 253; }
    @Override public boolean getExtendedLengthApdusSupported() { return false; }
    @Override public boolean isTagUpToDate(long cookie) { return true; }
    @Override public IBinder asBinder() { return null; }
}

/*
 * Runs a Bluetooth card-reader command protocol on the thread whose Looper this Handler is bound
 * to. handleMessage maps each instruction to one method. That method builds a frame, writes it
 * through the BluetoothManager, and usually reads one reply frame back with receive. Frames are
 * head 0x02, a two-byte length, the command byte plus any payload, tail 0x03, and a CRC-16 over
 * length, body and tail. Replies start with the echoed command byte and a state byte, and results
 * go back to the BluetoothHandler as messages. bSendOther is refreshed by the connect and
 * parameter-download paths and read by card decoding to split the card frame.
 */
package com.evnenix.airmag;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

class ServerHandler extends Handler {

    /**
     * Receives every result message; the same handler is also passed to the BluetoothManager.
     */
    private BluetoothHandler handler;
    /**
     * Owns the link: every frame read and write goes through it, and cancel and disconnect close
     * it.
     */
    private BluetoothManager manager;
    private static final String TAG = ServerHandler.class.getSimpleName();
    /**
     * 0xFF - 0x60 = 0x9F: bit 7 (encrypted) plus bits 0-4 (all five plain fields). It is
     * overwritten from the device parameters on connect and after an accepted parameter download.
     */
    private byte bSendOther = (byte) (0xFF - 0x60);

    /**
     * Start and end markers for outgoing frames. receive declares locals with the same names, so
     * inside receive they hold the bytes read instead.
     */
    private static final byte[] head = {0x02};
    private static final byte[] tail = {0x03};

    /**
     * The implicit no-argument Handler constructor binds to the current thread's Looper, so this
     * must be built on a thread that has one, and every instruction then runs there, one at a
     * time.
     */
    public ServerHandler(BluetoothAdapter adapter,
                         String deviceName,
                         BluetoothHandler handler) {
        this.handler = handler;
        manager = new BluetoothManager(adapter, handler, deviceName);
    }

    @Override
    public void handleMessage(Message msg) {
        Log.e(TAG, msg.what + "");
        switch (msg.what) {
            case Messages.Instruction.CANCEL:
                cancel();
                break;
            case Messages.Instruction.CONNECT:
                connect();
                break;
            case Messages.Instruction.DISCONNECT:
                disconnect();
                break;
            case Messages.Instruction.RESET:
                reset();
                break;
            case Messages.Instruction.GET_NAME:
                getName();
                break;
            case Messages.Instruction.GET_VERSION:
                getVersion();
                break;
            case Messages.Instruction.GET_SNR:
                getSNR();
                break;
            case Messages.Instruction.GET_KSN:
                getKSN();
                break;
            case Messages.Instruction.DOWNLOAD_KEY_KSN:
                // A missing payload throws on this handler's thread rather than being reported
                // through the BluetoothHandler.
                if (msg.obj == null)
                    throw new IllegalArgumentException("(KeyKsn) keyKsn == null");
                downloadKeyKSN((KeyKsn) msg.obj);
                break;
            case Messages.Instruction.DOWNLOAD_PARAMETER:
                if (msg.obj == null)
                    throw new IllegalArgumentException("(DeviceParameter) param == null");
                downloadParameter((DeviceParameter) msg.obj);
                break;
            case Messages.Instruction.READ_PARAMETER:
                readParameter();
                break;
            case Messages.Instruction.GET_CARD_DATE:
                listen();
                break;
            // Unknown instruction codes are ignored.
            default:
                break;
        }
        super.handleMessage(msg);
    }

    /**
     * Posts a result with the result code as arg1 and the device state as arg2. Callers pass a
     * byte state, which widens with sign, so a state of 0xFF arrives as -1.
     */
    private void sendMessage(int message, int action, int state, Object obj) {
        handler.obtainMessage(message, action, state, obj).sendToTarget();
    }

    private void sendMessage(int message, int responseState, int commandState) {
        handler.obtainMessage(message, responseState, commandState).sendToTarget();
    }

    /**
     * Looper.myLooper() is the calling thread's looper, so this must run on the thread that runs
     * this handler. Looper.quit also drops any instructions still queued.
     */
    public void quit() {
        Looper.myLooper().quit();
    }

    private void connect() {
        if (manager.init()) {
            sendMessage(Messages.BluetoothResult.BLUETOOTH_SUCCESS, Messages.Result.RESULT_CONNECT, 0x30);
            // Reads the parameters without posting anything, so that bSendOther matches the device
            // before any card is decoded.
            readParameter_();
        } else {
            // A failed init posts no result; the thread simply stops.
            quit();
        }
    }

    /**
     * Closes the link and stops the looper without posting a result. disconnect does the same but
     * reports RESULT_DISCONNECT first.
     */
    private void cancel() {
        manager.cancel();
        quit();
    }

    private void disconnect() {
        manager.cancel();
        sendMessage(Messages.BluetoothResult.BLUETOOTH_SUCCESS, Messages.Result.RESULT_DISCONNECT, 0x30);
        quit();
    }

    /**
     * Unlike the other commands, reset reads no reply. It posts success with the fixed state 0x30
     * as soon as the write succeeds.
     */
    private void reset() {
        Log.e(TAG, "reset enter");
        // Body shared by every one-byte command: length 1 in two bytes (high byte 0), the command
        // byte, then tail 0x03. The CRC covers these four bytes, which is why head is prepended
        // only afterwards.
        byte[] content = new byte[4];
        content[1] = 0x01;
        content[2] = 0x30;
        content[3] = 0x03;

        byte[] crc = ArraysUtil.int2bytes(crc16(content), 2);
        byte[] packet = ArraysUtil.concat(ArraysUtil.concat(head, content), crc);

        if (manager.write(packet)) {
            sendMessage(Messages.BluetoothResult.BLUETOOTH_SUCCESS, Messages.Result.RESULT_RESET, 0x30);
            Log.e(TAG, "reset exit");
        }
    }

    /**
     * The reply must echo 0x32 in bytes[0], or it is dropped with no message. On state 0x30 the
     * name is every byte after key and state; any other state posts null with that state.
     */
    private void getName() {
        byte[] content = new byte[4];
        content[1] = 0x01;
        content[2] = 0x32;
        content[3] = 0x03;

        byte[] crc = ArraysUtil.int2bytes(crc16(content), 2);
        byte[] packet = ArraysUtil.concat(ArraysUtil.concat(head, content), crc);

        if (manager.write(packet)) {
            byte[] bytes = receive();
            if (bytes == null)
                return;
            // receive refuses content shorter than two bytes, so bytes[0] and bytes[1] are always
            // in range here.
            byte key = bytes[0];
            byte state = bytes[1];
            if (key == 0x32) {
                byte[] name = null;
                if (state == 0x30) {
                    name = ArraysUtil.subset(bytes, 2, bytes.length - 2);
                }
                sendMessage(Messages.BluetoothResult.BLUETOOTH_SUCCESS, Messages.Result.RESULT_GET_NAME, state, name);
            }
        }
    }

    /**
     * Same exchange as getName, with command 0x33 and RESULT_GET_VERSION.
     */
    private void getVersion() {
        byte[] content = new byte[4];
        content[1] = 0x01;
        content[2] = 0x33;
        content[3] = 0x03;

        byte[] crc = ArraysUtil.int2bytes(crc16(content), 2);
        byte[] packet = ArraysUtil.concat(ArraysUtil.concat(head, content), crc);

        if (manager.write(packet)) {
            byte[] bytes = receive();
            if (bytes == null)
                return;
            byte key = bytes[0];
            byte state = bytes[1];
            if (key == 0x33) {
                byte[] version = null;
                if (state == 0x30) {
                    version = ArraysUtil.subset(bytes, 2, bytes.length - 2);
                }
                sendMessage(Messages.BluetoothResult.BLUETOOTH_SUCCESS, Messages.Result.RESULT_GET_VERSION, state, version);
            }
        }
    }

    /**
     * Same exchange as getName, with command 0x45 and RESULT_GET_SNR.
     */
    private void getSNR() {
        byte[] content = new byte[4];
        content[1] = 0x01;
        content[2] = 0x45;
        content[3] = 0x03;

        byte[] crc = ArraysUtil.int2bytes(crc16(content), 2);
        byte[] packet = ArraysUtil.concat(ArraysUtil.concat(head, content), crc);

        if (manager.write(packet)) {
            byte[] bytes = receive();
            if (bytes == null)
                return;
            byte key = bytes[0];
            byte state = bytes[1];
            if (key == 0x45) {
                byte[] snr = null;
                if (state == 0x30) {
                    snr = ArraysUtil.subset(bytes, 2, bytes.length - 2);
                }
                sendMessage(Messages.BluetoothResult.BLUETOOTH_SUCCESS, Messages.Result.RESULT_GET_SNR, state, snr);
            }
        }
    }

    /**
     * Same exchange as getName, with command 0x46 and RESULT_GET_KSN.
     */
    private void getKSN() {
        byte[] content = new byte[4];
        content[1] = 0x01;
        content[2] = 0x46;
        content[3] = 0x03;

        byte[] crc = ArraysUtil.int2bytes(crc16(content), 2);
        byte[] packet = ArraysUtil.concat(ArraysUtil.concat(head, content), crc);

        if (manager.write(packet)) {
            byte[] bytes = receive();
            if (bytes == null)
                return;
            byte key = bytes[0];
            byte state = bytes[1];
            if (key == 0x46) {
                byte[] ksn = null;
                if (state == 0x30) {
                    ksn = ArraysUtil.subset(bytes, 2, bytes.length - 2);
                }
                sendMessage(Messages.BluetoothResult.BLUETOOTH_SUCCESS, Messages.Result.RESULT_GET_KSN, state, ksn);
            }
        }
    }

    /**
     * The length is fixed at 0x29 = 41: one command byte plus the three arrays. The arrays
     * therefore have to total 40 bytes for the frame to match its declared length.
     */
    private void downloadKeyKSN(KeyKsn keyKsn) {
        if (keyKsn.getOldKey() == null || keyKsn.getNewKey() == null || keyKsn.getKns() == null)
            throw new IllegalArgumentException("oldKey, newKey or kns  == null in KeyKsn");

        // content[0] stays 0 as the length high byte; the tail is appended only after the key
        // material.
        byte[] content = new byte[3];
        content[1] = 0x29;
        content[2] = 0x41;

        content = ArraysUtil.concat(content, keyKsn.getOldKey());
        content = ArraysUtil.concat(content, keyKsn.getNewKey());
        content = ArraysUtil.concat(content, keyKsn.getKns());
        content = ArraysUtil.concat(content, tail);

        byte[] crc = ArraysUtil.int2bytes(crc16(content), 2);
        byte[] packet = ArraysUtil.concat(ArraysUtil.concat(head, content), crc);

        if (manager.write(packet)) {
            byte[] bytes = receive();
            if (bytes == null)
                return;
            byte key = bytes[0];
            byte state = bytes[1];
            if (key == 0x41) {
                // Only the state is posted; this reply carries no payload.
                sendMessage(Messages.BluetoothResult.BLUETOOTH_SUCCESS, Messages.Result.RESULT_DOWNLOAD_KEY_KSN, state);
            }
        }
    }

    /**
     * The declared length 0x16 = 22 counts the command byte, mode 1, delay 2, five flag bytes,
     * sendOther 1 and 12 padding bytes. An odd delay loses its low bit, so 61 is read back as 60.
     * The 0xFFFF mask makes a negative short halve as an unsigned value.
     */
    private void downloadParameter(DeviceParameter param) {
        byte[] content = new byte[3];
        content[1] = 0x16;
        content[2] = 0x35;

        content = ArraysUtil.concat(content, param.getShutdownMode());
        // The delay is sent halved, e.g. 60 goes out as 30 in two bytes. decodeDeviceParameter
        // doubles the two read bytes back.
        content = ArraysUtil.concat(content, ArraysUtil.int2bytes((param.getDelayTime() & 0xFFFF) / 2, 2));
        // Flags go out as 0x01 or 0x00; decodeDeviceParameter reads any non-zero byte as true.
        content = ArraysUtil.concat(content, param.isBuzzerEnabled() ? (byte) 0x01 : 0x00);
        content = ArraysUtil.concat(content, param.isBluetoothEnabled() ? (byte) 0x01 : (byte) 0x00);

        content = ArraysUtil.concat(content, param.isTrackOneEnabled() ? (byte) 0x01 : (byte) 0x00);
        content = ArraysUtil.concat(content, param.isTrackTwoEnabled() ? (byte) 0x01 : (byte) 0x00);
        content = ArraysUtil.concat(content, param.isTrackThreeEnabled() ? (byte) 0x01 : (byte) 0x00);
        content = ArraysUtil.concat(content, param.getSendOther());

        // Twelve 0xFF bytes fill the rest of the 22 declared bytes.
        content = ArraysUtil.concat(content, new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF});

        content = ArraysUtil.concat(content, tail);

        byte[] crc = ArraysUtil.int2bytes(crc16(content), 2);
        byte[] packet = ArraysUtil.concat(ArraysUtil.concat(head, content), crc);

        if (manager.write(packet)) {
            byte[] bytes = receive();
            if (bytes == null)
                return;
            byte key = bytes[0];
            byte state = bytes[1];
            if (key == 0x35) {
                // The new sendOther mask takes effect for card decoding only once the device
                // accepted it (state 0x30); otherwise it keeps the old one.
                if (state == 0x30)
                    bSendOther = param.getSendOther();
                sendMessage(Messages.BluetoothResult.BLUETOOTH_SUCCESS, Messages.Result.RESULT_DOWNLOAD_PARAMETER, state);
            }
        }
    }

    /**
     * Posts the decoded parameters, or null when the state is not 0x30 or the reply is shorter
     * than 11 bytes. It leaves bSendOther untouched, so card decoding keeps its current mask.
     */
    private void readParameter() {
        byte[] content = new byte[4];
        content[1] = 0x01;
        content[2] = 0x36;
        content[3] = 0x03;

        byte[] crc = ArraysUtil.int2bytes(crc16(content), 2);
        byte[] packet = ArraysUtil.concat(ArraysUtil.concat(head, content), crc);

        if (manager.write(packet)) {
            byte[] bytes = receive();
            if (bytes == null)
                return;
            byte key = bytes[0];
            byte state = bytes[1];
            if (key == 0x36) {
                DeviceParameter param = null;
                if (state == 0x30) {
                    param = decodeDeviceParameter(bytes);
                }
                sendMessage(Messages.BluetoothResult.BLUETOOTH_SUCCESS, Messages.Result.RESULT_READ_PARAMETER, state, param);
            }
        }
    }

    /**
     * Same exchange as readParameter but called only from connect. It posts nothing and only
     * copies the device's sendOther mask into bSendOther. On any failure the mask keeps its
     * previous value, 0x9F on a fresh handler.
     */
    private void readParameter_() {
        byte[] content = new byte[4];
        content[1] = 0x01;
        content[2] = 0x36;
        content[3] = 0x03;

        byte[] crc = ArraysUtil.int2bytes(crc16(content), 2);
        byte[] packet = ArraysUtil.concat(ArraysUtil.concat(head, content), crc);

        if (manager.write(packet)) {
            byte[] bytes = receive();
            if (bytes == null)
                return;
            byte key = bytes[0];
            byte state = bytes[1];
            if (key == 0x36) {
                DeviceParameter param = null;
                if (state == 0x30) {
                    param = decodeDeviceParameter(bytes);
                }
                if (param != null)
                    bSendOther = param.getSendOther();
            }
        }
    }

    /**
     * Sends no command: it waits for the next frame the device delivers, and a key other than 0x4D
     * drops the frame with no message. Decoding needs more than 16 bytes: key, state, a 4-byte
     * sequence number, a 10-byte KSN and at least one byte more. A shorter frame still posts the
     * state, with a null card.
     */
    private void listen() {
        byte[] bytes = receive();
        if (bytes == null)
            return;
        byte key = bytes[0];
        byte state = bytes[1];
        if (key == 0x4D) {
            CardData card = null;
            if (bytes.length > 16) {
                byte[] data = ArraysUtil.subset(bytes, 2, bytes.length - 2);
                card = decodeCardData(data);
            }
            sendMessage(Messages.BluetoothResult.BLUETOOTH_SUCCESS, Messages.Result.RESULT_GET_CARD_DATE, state, card);
        }
    }

    // Frame: head(1) | length(2) | content(length) | tail(1) | crc(2), crc over length+content+tail
    private byte[] receive() {
        // Returns only the content part, key and state first. It returns null on a failed read, a
        // negative length, a CRC mismatch or content under two bytes. Only the CRC mismatch also
        // posts RESULT_FAILURE with state 0xFF.
        byte[] head = manager.read(1);
        if (head == null)
            return null;
        Log.e(TAG, "head");

        byte[] lenBytes = manager.read(2);
        if (lenBytes == null)
            return null;
        Log.e(TAG, "len");

        int len = ArraysUtil.toInt(lenBytes, 0, 2);
        if (len < 0)
            return null;
        byte[] content = manager.read(len);
        if (content == null)
            return null;
        Log.e(TAG, "length");

        byte[] tail = manager.read(1);
        if (tail == null)
            return null;
        Log.e(TAG, "tail");

        byte[] crc = manager.read(2);
        if (crc == null)
            return null;

        Log.e(TAG, "c 0 = " + (0xFF & crc[0]));
        Log.e(TAG, "c 1 = " + (0xFF & crc[1]));

        // Recomputes the CRC over exactly what the sender covered: length, content and tail,
        // without the head byte.
        short c1 = crc16(ArraysUtil.concat(ArraysUtil.concat(lenBytes, content), tail));
        // The received CRC is taken high byte first. Both values are shorts, so a CRC above 0x7FFF
        // compares as the same negative number on each side.
        short c2 = (short) (((0xFF & crc[0]) << 8) | (0xFF & crc[1]));
        Log.e(TAG, "c1 = " + c1);
        Log.e(TAG, "c2 = " + c2);

        DebugUtil.logSource(ArraysUtil.concat(ArraysUtil.concat(lenBytes, content), tail), "/test");
        DebugUtil.logSource(crc, "/crc");

        if (c1 != c2) {
            Log.e(TAG, "c1 != c2");
            sendMessage(Messages.BluetoothResult.BLUETOOTH_SUCCESS, Messages.Result.RESULT_FAILURE, 0xFF);
            return null;
        }

        // Callers index bytes[0] and bytes[1] without checking, so shorter content is refused
        // here.
        if (content.length < 2)
            return null;

        return content;
    }

    /**
     * Needs 11 bytes: key and state, then from position 2 the mode, two delay bytes, five flag
     * bytes and the sendOther mask. Any mode byte other than SHUTDOWN_MODE_NOW becomes
     * SHUTDOWN_MODE_DELAY.
     */
    private DeviceParameter decodeDeviceParameter(byte[] bytes) {
        if (bytes.length < 11)
            return null;

        DeviceParameter param = new DeviceParameter();
        int pos = 2;

        param.setShutdownMode(bytes[pos] == DeviceParameter.SHUTDOWN_MODE_NOW ? DeviceParameter.SHUTDOWN_MODE_NOW : DeviceParameter.SHUTDOWN_MODE_DELAY);
        pos += 1;

        // Undoes the halving done in downloadParameter, e.g. 30 becomes 60. Raw values above 16383
        // exceed the short range after doubling and wrap negative.
        param.setDelayTime((short) (ArraysUtil.toInt(bytes, pos, 2) * 2));
        pos += 2;

        param.setBuzzerEnabled(bytes[pos] != 0x00);
        pos += 1;

        param.setBluetoothEnabled(bytes[pos] != 0x00);
        pos += 1;

        param.setTrackOneEnabled(bytes[pos] != 0x00);
        pos += 1;

        param.setTrackTwoEnabled(bytes[pos] != 0x00);
        pos += 1;

        param.setTrackThreeEnabled(bytes[pos] != 0x00);
        pos += 1;

        param.setSendOther(bytes[pos]);

        return param;
    }

    /**
     * Input is the card frame with key and state removed: a 4-byte sequence number, a 10-byte KSN,
     * then the rest split according to bSendOther. With bit 7 set, the plain fields enabled by
     * bits 0 to 4 (6, 4, 26, 4 and 3 bytes) sit at the end in bit order, and the ciphertext fills
     * the gap. Without bit 7, everything after byte 14 is ciphertext.
     */
    private CardData decodeCardData(byte[] bytes) {
        CardData card = new CardData();
        byte[] field;
        int pos = 0;

        field = ArraysUtil.subset(bytes, 0, 4);
        card.setSequenceNumber(field);
        pos += 4;

        field = ArraysUtil.subset(bytes, pos, 10);
        card.setKsn(field);
        pos += 10;

        // For old devices the mask becomes encrypted with no plain fields. Because this writes the
        // shared field, 0x80 stays for later cards until a parameter read on connect or an
        // accepted download replaces it.
        if (manager.isOldDevice())
            bSendOther = (byte) 0x80;

        // bit 7: encrypted payload; bits 0-4: optional plain fields appended after the ciphertext
        if ((bSendOther & 0x80) != 0) {
            card.setJiaMiEnabled(true);

            int other_len = 0;
            if ((bSendOther & 0x01) != 0)
                other_len += 6;
            if ((bSendOther & 0x02) != 0)
                other_len += 4;
            if ((bSendOther & 0x04) != 0)
                other_len += 26;
            if ((bSendOther & 0x08) != 0)
                other_len += 4;
            if ((bSendOther & 0x10) != 0)
                other_len += 3;

            // Example with the mask 0x9F: other_len is 6+4+26+4+3 = 43, so 121 data bytes give
            // 121-14-43 = 64 ciphertext bytes. A frame too short for the enabled fields returns
            // null, and listen then posts a null card.
            int jiami_len = bytes.length - 14 - other_len;
            if (jiami_len < 0)
                return null;
            field = ArraysUtil.subset(bytes, pos, jiami_len);
            card.setCiphertext(field);
            pos += jiami_len;

            if ((bSendOther & 0x01) != 0) {
                field = ArraysUtil.subset(bytes, pos, 6);
                // The plain fields become Strings through the platform default charset.
                card.setfCardnumber(new String(field));
                pos += 6;
            }

            if ((bSendOther & 0x02) != 0) {
                field = ArraysUtil.subset(bytes, pos, 4);
                card.setL4pan(new String(field));
                pos += 4;
            }

            if ((bSendOther & 0x04) != 0) {
                field = ArraysUtil.subset(bytes, pos, 26);
                card.setName(new String(field));
                pos += 26;
            }

            if ((bSendOther & 0x08) != 0) {
                field = ArraysUtil.subset(bytes, pos, 4);
                card.setExpiryDate(new String(field));
                pos += 4;
            }

            if ((bSendOther & 0x10) != 0) {
                field = ArraysUtil.subset(bytes, pos, 3);
                card.setServiceCcode(new String(field));
            }
        } else {
            card.setJiaMiEnabled(false);
            // Everything after the 14 header bytes, so a 15-byte input yields one ciphertext byte.
            field = ArraysUtil.subset(bytes, pos, bytes.length - 14);
            card.setCiphertext(field);
        }

        return card;
    }

    /**
     * Reflected CRC-16 with polynomial 0xA001 and initial value 0 (the CRC-16/ARC variant),
     * processed one bit at a time from the low bit. The 0xFFFF masks make each shift logical, so a
     * short with its top bit set does not bring sign bits into the result.
     */
    private short crc16(byte[] btData) {
        short CRC = 0, Tmp, j;
        for (int i = 0; i < btData.length; i++) {
            CRC = (short) ((CRC & 0xFFFF) ^ (btData[i] & 0xFF));
            for (j = 0; j < 8; j++) {
                Tmp = (short) (CRC & 0x01);
                CRC = (short) ((CRC & 0xFFFF) >> 1);
                if (Tmp > 0) {
                    CRC = (short) ((CRC & 0xFFFF) ^ 0xA001);
                }
            }
        }
        return CRC;
    }

}

package com.nortevia.xdbe.stub;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.DecoderException;

import com.nortevia.xdbe.util.BatchSyncConnect;
import com.nortevia.xdbe.util.Constants;
import com.nortevia.xdbe.util.Stlv;
import com.nortevia.xdbe.util.StlvException;

/**
 * Stand-in for the XDSP server, used for running and testing the library on one machine. It speaks
 * the client's TLV protocol on 127.0.0.1 only: password authentication (auth type 30), GETKEY,
 * encrypt, decrypt and masking, plain and Base64. Users, policies and the secret come from a
 * settings file such as stubs/xdsp_server.properties.
 * <pre>
 * java XdspStandInServer settings-file [port ...]
 * java XdspStandInServer settings-file seal DB.OWNER.TABLE.COLUMN plain-file conf-out key-out
 * </pre>
 */
public class XdspStandInServer
{
    /**
     * TLV tags, as the clients in com.nortevia.xdbe.util encode and scan them.
     */
    private static final long TAG_GENERAL_WRAPPER = Constants.XDSP_TAG_GENERAL_WRAPPER;
    private static final int TAG_AUTH_TYPE        = Constants.XDSP_TAG_AUTH_TYPE;
    private static final long TAG_AUTH_TIME       = Constants.XDSP_TAG_AUTH_TIME;
    private static final int TAG_USER_ID          = Constants.XDSP_TAG_USER_ID;
    private static final int TAG_PASSWORD         = Constants.XDSP_TAG_USER_PASSWORD;
    private static final int TAG_COMMAND          = Constants.XDSP_TAG_COMMAND;
    private static final int TAG_DBMID            = Constants.XDSP_TAG_CRYPTO_DBMID;
    private static final long TAG_SRC_WRAPPER     = Constants.XDSP_TAG_CRYPTO_SRC_TEXT_WRAPPER;
    private static final long TAG_SRC_TEXT        = Constants.XDSP_TAG_CRYPTO_SRC_TEXT;
    private static final int TAG_REP_VERSION      = Constants.XDSP_TAG_REP_VERSION;
    private static final long TAG_RETCODE         = Constants.XDSP_TAG_RETURN_CODE;
    private static final long TAG_DEST_COUNT      = Constants.XDSP_TAG_CRYPTO_N_DEST_TEXT;
    private static final long TAG_DEST_WRAPPER    = Constants.XDSP_TAG_CRYPTO_DEST_TEXT_WRAPPER;
    private static final long TAG_DEST_TEXT       = Constants.XDSP_TAG_CRYPTO_DEST_TEXT;

    private static final int REP_VERSION = 1;
    private static final int AUTH_PASSWORD = Constants.XDSP_CONST_AUTH_TYPE_DIGEST_PASSWORD;

    private static final int CMD_ENCRYPT     = Constants.Xdsp_Type.XDSP_CONST_COMMAND_ENCRYPT;
    private static final int CMD_ENCRYPT64   = Constants.Xdsp_Type.XDSP_CONST_COMMAND_ENCRYPT64;
    private static final int CMD_DECRYPT     = Constants.Xdsp_Type.XDSP_CONST_COMMAND_DECRYPT;
    private static final int CMD_DECRYPT64   = Constants.Xdsp_Type.XDSP_CONST_COMMAND_DECRYPT64;
    private static final int CMD_GETKEY      = Constants.XDSP_CONST_COMMAND_GETKEY;
    private static final int CMD_MASKING     = Constants.Xdsp_Type.XDSP_CONST_COMMAND_MASKING;
    private static final int CMD_MASKING64   = Constants.Xdsp_Type.XDSP_CONST_COMMAND_MASKING64;

    private static final int RET_SUCCESS     = 0;
    private static final int RET_AUTH_FAIL   = 104;
    private static final int RET_BAD_REQUEST = 199;
    private static final int RET_NO_POLICY   = 201;
    private static final int RET_BAD_DATA    = 301;

    /**
     * Key file layout: 10-byte header, 16-byte IV, 16-byte AES key.
     */
    private static final int KF_HEADER_LEN = Constants.Xdsp_Type.XDSP_CONST_KF_HEADER_SIZE;
    private static final int KF_IV_LEN     = 16;
    private static final int KF_KEY_LEN    = 16;

    private Properties settings;
    private int port;
    private ServerSocket serverSocket;
    private Thread acceptThread;
    private ArrayList<Socket> clients = new ArrayList<Socket>();

    public XdspStandInServer(Properties settings, int port)
    {
        this.settings = settings;
        this.port = port;
    }

    /**
     * Binds 127.0.0.1:port and accepts clients on a daemon thread, one daemon thread per
     * connection.
     */
    public void start() throws IOException
    {
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));

        acceptThread = new Thread(new Runnable() {
            public void run()
            {
                acceptClients();
            }
        }, "xdsp-stand-in-" + port);
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    /**
     * Closes the listening socket and every client socket, so clients see the server as down.
     * Returns once the accept thread has ended and the port is free.
     */
    public void stop()
    {
        try
        {
            serverSocket.close();
        } catch(IOException e)
        {
        }
        try
        {
            acceptThread.join();
        } catch(InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }

        // The accept thread has ended, so no client is added after this copy.
        ArrayList<Socket> open;
        synchronized(clients)
        {
            open = new ArrayList<Socket>(clients);
            clients.clear();
        }
        for(int i = 0; i < open.size(); i++)
        {
            try
            {
                open.get(i).close();
            } catch(IOException e)
            {
            }
        }
    }

    private void acceptClients()
    {
        while(true)
        {
            final Socket so;
            try
            {
                so = serverSocket.accept();
            } catch(IOException e)
            {
                // stop() closed the server socket.
                return;
            }
            synchronized(clients)
            {
                clients.add(so);
            }
            Thread t = new Thread(new Runnable() {
                public void run()
                {
                    serve(so);
                }
            }, "xdsp-stand-in-client-" + port);
            t.setDaemon(true);
            t.start();
        }
    }

    /**
     * Answers the messages of one connection in order until the client or stop() closes it.
     */
    private void serve(Socket so)
    {
        boolean authenticated = false;
        try
        {
            DataInputStream in = new DataInputStream(so.getInputStream());
            DataOutputStream out = new DataOutputStream(so.getOutputStream());
            while(true)
            {
                // Bytes 4-7 of the 8-byte header hold the body length.
                byte[] header = new byte[8];
                try
                {
                    in.readFully(header);
                } catch(EOFException e)
                {
                    return;
                }
                int bodyLen = ((header[4] & 0x7F) << 24) | ((header[5] & 0xFF) << 16)
                    | ((header[6] & 0xFF) << 8) | (header[7] & 0xFF);
                byte[] message = new byte[8 + bodyLen];
                System.arraycopy(header, 0, message, 0, 8);
                in.readFully(message, 8, bodyLen);

                byte[] body = Stlv.tlvScanBin(message, TAG_GENERAL_WRAPPER);
                byte[] reply;
                if(isAuthMessage(body))
                {
                    authenticated = authenticate(body);
                    if(authenticated)
                        reply = encodeReply(0, RET_SUCCESS, null);
                    else
                        reply = encodeReply(0, RET_AUTH_FAIL, null);
                }
                else
                {
                    reply = answerCommand(body, authenticated);
                }
                out.write(reply);
                out.flush();
            }
        } catch(IOException e)
        {
            // The client went away or stop() closed the socket.
        } catch(StlvException e)
        {
            e.printStackTrace();
        } finally
        {
            synchronized(clients)
            {
                clients.remove(so);
            }
            try
            {
                so.close();
            } catch(IOException e)
            {
            }
        }
    }

    /**
     * An auth message carries the auth type; a command message does not, and the scan throws.
     */
    private static boolean isAuthMessage(byte[] body)
    {
        try
        {
            Stlv.tlvScanInt(body, TAG_AUTH_TYPE);
            return true;
        } catch(StlvException e)
        {
            return false;
        }
    }

    /**
     * Passes when the password is digestPassword(authTime + userPassword), built as the clients
     * build it, for the configured user.
     */
    private boolean authenticate(byte[] body) throws StlvException
    {
        if(Stlv.tlvScanInt(body, TAG_AUTH_TYPE) != AUTH_PASSWORD)
            return false;
        int authTime = Stlv.tlvScanInt(body, TAG_AUTH_TIME);
        String userId = Stlv.tlvScanStr(body, TAG_USER_ID);
        String password = Stlv.tlvScanStr(body, TAG_PASSWORD);

        String userPassword = settings.getProperty("user." + userId);
        if(userPassword == null)
            return false;
        return password.equals(BatchSyncConnect.digestPassword(authTime + userPassword));
    }

    private byte[] answerCommand(byte[] body, boolean authenticated) throws StlvException, IOException
    {
        int command = Stlv.tlvScanInt(body, TAG_COMMAND);
        if(!authenticated)
            return encodeReply(command, RET_BAD_REQUEST, null);
        if(command != CMD_ENCRYPT && command != CMD_ENCRYPT64 && command != CMD_DECRYPT
            && command != CMD_DECRYPT64 && command != CMD_GETKEY && command != CMD_MASKING
            && command != CMD_MASKING64)
            return encodeReply(command, RET_BAD_REQUEST, null);

        String policy = findPolicy(settings, Stlv.tlvScanStr(body, TAG_DBMID));
        if(policy == null)
            return encodeReply(command, RET_NO_POLICY, null);
        byte[] kf = keyFile(settings, policy);
        if(command == CMD_GETKEY)
            return encodeReply(command, RET_SUCCESS, kf);

        // Clients send one source text; only the first is read.
        byte[] srcWrapper = Stlv.tlvScanBin(body, TAG_SRC_WRAPPER);
        byte[] src = Stlv.tlvScanBin(srcWrapper, TAG_SRC_TEXT);

        if(command == CMD_ENCRYPT)
            return encodeReply(command, RET_SUCCESS, encrypt(kf, src));
        if(command == CMD_ENCRYPT64)
            return encodeReply(command, RET_SUCCESS, Base64.encode(encrypt(kf, src)));

        if(command == CMD_DECRYPT64 || command == CMD_MASKING64)
        {
            try
            {
                src = Base64.decode(src);
            } catch(DecoderException e)
            {
                return encodeReply(command, RET_BAD_DATA, null);
            }
        }
        byte[] plain = decrypt(kf, src);
        if(plain == null)
            return encodeReply(command, RET_BAD_DATA, null);
        if(command == CMD_DECRYPT || command == CMD_DECRYPT64)
            return encodeReply(command, RET_SUCCESS, plain);

        // Masking keeps the first half, rounded up, and stars the rest.
        for(int i = (plain.length + 1) / 2; i < plain.length; i++)
            plain[i] = '*';
        return encodeReply(command, RET_SUCCESS, plain);
    }

    /**
     * One reply message: version, command, return code, destination count, and the destination
     * wrapper when dest is not null.
     */
    private static byte[] encodeReply(int command, int retcode, byte[] dest) throws IOException
    {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        Stlv.tlvEncodeInt(body, TAG_REP_VERSION, REP_VERSION);
        Stlv.tlvEncodeInt(body, TAG_COMMAND, command);
        Stlv.tlvEncodeInt(body, TAG_RETCODE, retcode);
        if(dest == null)
        {
            Stlv.tlvEncodeInt(body, TAG_DEST_COUNT, 0);
        }
        else
        {
            Stlv.tlvEncodeInt(body, TAG_DEST_COUNT, 1);
            ByteArrayOutputStream destList = new ByteArrayOutputStream();
            Stlv.tlvEncodeBin(destList, TAG_DEST_TEXT, dest);
            Stlv.tlvEncodeBin(body, TAG_DEST_WRAPPER, destList.toByteArray());
        }

        ByteArrayOutputStream message = new ByteArrayOutputStream();
        Stlv.tlvEncodeBin(message, TAG_GENERAL_WRAPPER, body.toByteArray());
        return message.toByteArray();
    }

    /**
     * The policy (DB.OWNER.TABLE.COLUMN) whose DBMID equals dbmid, or null.
     */
    private static String findPolicy(Properties settings, String dbmid)
    {
        for(String name : settings.stringPropertyNames())
        {
            if(name.startsWith("policy.") && dbmid.equals(getDbmid(settings.getProperty(name))))
                return settings.getProperty(name);
        }
        return null;
    }

    private static String getDbmid(String policy)
    {
        String[] part = policy.split("\\.");
        return BatchSyncConnect.XDSP_API_GetDBMID(part[0], part[1], part[2], part[3]);
    }

    /**
     * The key file of a policy named DB.OWNER.TABLE.COLUMN. Key and IV come from SHA-256 of
     * secret + "\n" + DBMID, so they survive a restart; the key id is the policy's number.
     */
    public static byte[] keyFile(Properties settings, String policy)
    {
        int keyId = -1;
        for(String name : settings.stringPropertyNames())
        {
            if(name.startsWith("policy.") && policy.equals(settings.getProperty(name)))
                keyId = Integer.parseInt(name.substring("policy.".length()));
        }
        if(keyId < 0)
            throw new IllegalArgumentException("no such policy: " + policy);

        byte[] hash;
        try
        {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            String seed = settings.getProperty("secret") + "\n" + getDbmid(policy);
            hash = sha.digest(seed.getBytes(StandardCharsets.UTF_8));
        } catch(GeneralSecurityException e)
        {
            throw new IllegalStateException(e);
        }

        byte[] kf = new byte[KF_HEADER_LEN + KF_IV_LEN + KF_KEY_LEN];
        kf[0] = 0x00;                   // opcode
        kf[1] = 0x00;
        kf[2] = (byte)KF_IV_LEN;
        kf[4] = 0x04;                   // AES
        kf[5] = 0x02;                   // CBC
        kf[6] = 0x02;                   // RFC1423 padding
        kf[7] = 0x00;                   // no MAC
        kf[8] = (byte)(keyId >> 8);
        kf[9] = (byte)keyId;
        // Byte 3 is the XOR of the other header bytes.
        kf[3] = (byte)(kf[0] ^ kf[1] ^ kf[2] ^ kf[4] ^ kf[5] ^ kf[6] ^ kf[7] ^ kf[8] ^ kf[9]);
        System.arraycopy(hash, 16, kf, KF_HEADER_LEN, KF_IV_LEN);
        System.arraycopy(hash, 0, kf, KF_HEADER_LEN + KF_IV_LEN, KF_KEY_LEN);
        return kf;
    }

    /**
     * Encrypted data: the 2-byte key id, then AES/CBC/PKCS5Padding of plain with the key file's key
     * and IV. 1024 plain bytes give 1042.
     */
    public static byte[] encrypt(byte[] keyFile, byte[] plain)
    {
        byte[] cipherText;
        try
        {
            cipherText = newCipher(Cipher.ENCRYPT_MODE, keyFile).doFinal(plain);
        } catch(GeneralSecurityException e)
        {
            throw new IllegalStateException(e);
        }
        byte[] data = new byte[2 + cipherText.length];
        data[0] = keyFile[8];
        data[1] = keyFile[9];
        System.arraycopy(cipherText, 0, data, 2, cipherText.length);
        return data;
    }

    /**
     * The plain bytes of encrypted data, or null when it is not this key's data or does not
     * decrypt.
     */
    private static byte[] decrypt(byte[] keyFile, byte[] data)
    {
        if(data.length < 2 || data[0] != keyFile[8] || data[1] != keyFile[9])
            return null;
        try
        {
            return newCipher(Cipher.DECRYPT_MODE, keyFile).doFinal(data, 2, data.length - 2);
        } catch(GeneralSecurityException e)
        {
            return null;
        }
    }

    private static Cipher newCipher(int mode, byte[] keyFile) throws GeneralSecurityException
    {
        SecretKeySpec key = new SecretKeySpec(keyFile, KF_HEADER_LEN + KF_IV_LEN, KF_KEY_LEN, "AES");
        IvParameterSpec iv = new IvParameterSpec(keyFile, KF_HEADER_LEN, KF_IV_LEN);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, key, iv);
        return cipher;
    }

    /**
     * settings-file [port ...]: runs one server per port (default: the port setting) until killed.
     * settings-file seal DB.OWNER.TABLE.COLUMN plain-file conf-out key-out: writes the policy's key
     * file to key-out and plain-file encrypted with it to conf-out.
     */
    public static void main(String[] args)
    {
        if(args.length == 0)
        {
            System.err.println("usage: XdspStandInServer settings-file [port ...]");
            System.err.println("       XdspStandInServer settings-file seal DB.OWNER.TABLE.COLUMN plain-file conf-out key-out");
            System.exit(1);
        }
        try
        {
            Properties settings = new Properties();
            FileInputStream fis = new FileInputStream(args[0]);
            settings.load(fis);
            fis.close();

            if(args.length == 6 && args[1].equals("seal"))
            {
                byte[] kf = keyFile(settings, args[2]);
                byte[] plain = Files.readAllBytes(Paths.get(args[3]));
                Files.write(Paths.get(args[4]), encrypt(kf, plain));
                Files.write(Paths.get(args[5]), kf);
                return;
            }

            ArrayList<Integer> ports = new ArrayList<Integer>();
            for(int i = 1; i < args.length; i++)
                ports.add(Integer.valueOf(args[i]));
            if(ports.isEmpty())
                ports.add(Integer.valueOf(settings.getProperty("port")));
            for(int i = 0; i < ports.size(); i++)
            {
                new XdspStandInServer(settings, ports.get(i)).start();
                System.out.println("XDSP stand-in server listening on 127.0.0.1:" + ports.get(i));
            }

            // The server threads are daemons, so the main thread keeps the process alive.
            Thread.currentThread().join();
        } catch(Exception e)
        {
            e.printStackTrace();
            System.exit(1);
        }
    }
}

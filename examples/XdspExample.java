import com.nortevia.xdbe.XdspBatchStream;
import com.nortevia.xdbe.XdspClient;

/**
 * Encrypts and decrypts one column value through pool svc of the shipped settings
 * (xdsp_pool.properties, xdsp_plain.conf), first one value at a time with XdspClient, then with a
 * key handle with XdspBatchStream. The stand-in server must be running (see README.md).
 */
public class XdspExample {

	public static void main(String[] args) throws Exception {
		byte[] plain = "900101-1234567".getBytes("UTF-8");

		XdspClient client = new XdspClient("svc");
		String cipher64 = client.encrypt64("TESTDB", "SCOTT", "CUSTOMER", "SSN", plain);
		System.out.println("XdspClient encrypt64 : " + cipher64);
		System.out.println("XdspClient decrypt64 : " + new String(client.decrypt64("TESTDB", "SCOTT", "CUSTOMER", "SSN", cipher64), "UTF-8"));
		System.out.println("XdspClient masking64 : " + new String(client.masking64("TESTDB", "SCOTT", "CUSTOMER", "SSN", cipher64), "UTF-8"));

		XdspBatchStream stream = XdspBatchStream.getInstance("svc", "TESTDB", "SCOTT", "CUSTOMER", "SSN");
		String batch64 = stream.encrypt64(plain, "UTF-8");
		System.out.println("XdspBatchStream encrypt64 : " + batch64);
		System.out.println("XdspBatchStream decrypt64 of the XdspClient text : " + new String(stream.decrypt64(cipher64), "UTF-8"));
		stream.close();
	}
}

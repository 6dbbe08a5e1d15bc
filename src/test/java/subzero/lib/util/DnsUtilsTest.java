package subzero.lib.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import subzero.stubs.WindowsDnsHost;

/** DnsUtils always telnets to port 23, so this runs as root, as CI does. */
class DnsUtilsTest {

	@Test
	void addAndDeleteRecords() throws Exception {
		try (ServerSocket host = WindowsDnsHost.start(23, "admin", "secret")) {
			DnsUtils dns = new DnsUtils();
			assertTrue(dns.addDnsRecord("127.0.0.1", "admin", "secret", "web", "192.0.2.10", "example.com"));
			assertFalse(dns.addDnsRecord("127.0.0.1", "admin", "secret", "web", "192.0.2.10", "example.com"));
			assertTrue(dns.addDnsReverseRecord("127.0.0.1", "admin", "secret", "web", "10", "example.com"));
			assertTrue(dns.deleteDnsRecord("127.0.0.1", "admin", "secret", "web", "192.0.2.10", "example.com"));
			assertFalse(dns.deleteDnsRecord("127.0.0.1", "admin", "secret", "web", "192.0.2.10", "example.com"));
			// each call ends its telnet session: no connection to port 23 is left established
			for (String table : new String[] { "/proc/net/tcp", "/proc/net/tcp6" }) {
				assertEquals(0, Files.readAllLines(Path.of(table)).stream().map(line -> line.trim().split("\\s+"))
						.filter(f -> f[2].endsWith(":0017") && "01".equals(f[3])).count());
			}
		}
	}
}

/*
 * Adds or removes DNS records on a remote server by opening a telnet session, wrapping it in a
 * logging connection and then a command connection, and running one dnscmd command at the '>'
 * prompt. Each method waits for the first prompt, sends its command and reports success only when
 * the reply contains the word "successfully". Calls share no state: each builds its own connection
 * chain and closes it in a finally block.
 */
package subzero.lib.util;

import java.io.IOException;

import org.apache.log4j.Logger;

import subzero.lib.exceptions.IOTimeoutException;
import subzero.lib.io.CommandConnection;
import subzero.lib.io.IOCommands;
import subzero.lib.io.LoggingIOConnection;
import subzero.lib.io.TelnetConnection;

public class DnsUtils {
	private static Logger s_logger = Logger.getLogger(DnsUtils.class);


	public boolean addDnsRecord(String dnsServerIp, String dnsServerAdmin, String dnsServerPw, String serverNameToAdd,
			String ServerIpToAdd, String ServerDomainName)
					throws IOTimeoutException, IOException {
		// Stays false unless the reply matches; timeouts and I/O failures are thrown rather than
		// reported as false.
		boolean success = false;
		// Log Statement
		s_logger.info(
				"Adding DNS record: \n" + "Hostname: " + serverNameToAdd + "\n" + "IP: " + ServerIpToAdd + "\n"
						+ "Domain: " + ServerDomainName + "\n");

		TelnetConnection telnet = new TelnetConnection(dnsServerIp, dnsServerAdmin, dnsServerPw, IOCommands.CR);
		LoggingIOConnection log = new LoggingIOConnection(telnet, "DNSaddRecord");
		CommandConnection commands = new CommandConnection(log);
		log.setOutputLoggingEnabled(false);

		commands.setReturnCharacter(IOCommands.CR);
		commands.setPrompt(">");
		try {
			// Reads up to the first '>' prompt, with a longer wait than the command gets, so the
			// command is only sent once the shell prompt has appeared.
			commands.readUntilPrompt(60000);
			String ret = commands.sendThenReadUntilPrompt("dnscmd localhost /RecordAdd " + ServerDomainName + " "
					+ serverNameToAdd + " A " + ServerIpToAdd, 30000);

			// A plain substring test: any reply without "successfully", such as an error message,
			// leaves the result false.
			if (ret.contains("successfully")) {
				success = true;
			}
		} finally {
			// Each call ends its own telnet session.
			commands.close();
		}

		return success;
	}
	public boolean deleteDnsRecord(String dnsServerIp, String dnsServerAdmin, String dnsServerPw, String serverNameToDelete,
			String ServerIpToDelete, String ServerDomainName)
					throws IOTimeoutException, IOException {
		boolean success = false;
		// Log Statement
		s_logger.info(
				"Deleting DNS record: \n" + "Hostname: " + serverNameToDelete + "\n" + "IP: " + ServerIpToDelete + "\n"
						+ "Domain: " + ServerDomainName + "\n");

		TelnetConnection telnet = new TelnetConnection(dnsServerIp, dnsServerAdmin, dnsServerPw, IOCommands.CR);
		LoggingIOConnection log = new LoggingIOConnection(telnet, "DNSaddRecord");
		CommandConnection commands = new CommandConnection(log);
		log.setOutputLoggingEnabled(false);

		commands.setReturnCharacter(IOCommands.CR);
		commands.setPrompt(">");
		try {
			commands.readUntilPrompt(60000);
			// Same shape as the add command, but with /RecordDelete and a trailing /f.
			String ret = commands.sendThenReadUntilPrompt("dnscmd localhost /RecordDelete " + ServerDomainName + " "
					+ serverNameToDelete + " A " + ServerIpToDelete + " /f", 30000);

			if (ret.contains("successfully")) {
				success = true;
			}
		} finally {
			// Each call ends its own telnet session.
			commands.close();
		}

		return success;
	}

	public boolean addDnsReverseRecord(String dnsServerIp, String dnsServerAdmin, String dnsServerPw,
			String serverNameToAdd, String IpSuffix, String ServerDomainName)
					throws IOTimeoutException, IOException {
		boolean success = false;
		// Log Statement
		s_logger.info(
				"Adding Reverse DNS record: \n" 
						+ "IP : " + IpSuffix + "\n"
						+ "Domain: " + ServerDomainName + "\n");

		TelnetConnection telnet = new TelnetConnection(dnsServerIp, dnsServerAdmin, dnsServerPw, IOCommands.CR);
		LoggingIOConnection log = new LoggingIOConnection(telnet, "DNSaddRecord");
		CommandConnection commands = new CommandConnection(log);
		log.setOutputLoggingEnabled(false);

		commands.setReturnCharacter(IOCommands.CR);
		commands.setPrompt(">");
		try {
			commands.readUntilPrompt(60000);
			// The reverse zone name is fixed in the command, so IpSuffix must be the part relative
			// to that zone; the PTR target joins the name to the domain, e.g. web1 and example.com
			// give web1.example.com.
			String ret = commands.sendThenReadUntilPrompt("dnscmd " + ServerDomainName + " /RecordAdd "
					+" 10.0.10.in-addr.arpa " 
					+ IpSuffix + " " + "PTR" + " " +serverNameToAdd +"."+ServerDomainName , 30000);

			if (ret.contains("successfully")) {
				success = true;
			}
		} finally {
			// Each call ends its own telnet session.
			commands.close();
		}

		return success;
	}
}

/*
 * Maps small integer descriptors to java.net.Socket objects held in a per-instance map and exposes
 * socket calls that report failures as numeric return codes instead of exceptions. getSocket()
 * opens a channel-backed socket and returns its descriptor. connectSocket, recvFromSocket,
 * writeToSocket and select look the socket up by that descriptor, and closeSocket drops it from
 * the map. Results come back through IDatatype out-parameters. Host lookups use the inner Hostent,
 * which lays a fixed-size host record out in emulated memory: getHostByName fills the record and
 * links its pointers, then getNextHostEnt walks the record an earlier call left behind.
 */
package com.welbenex.ecs.ezasoket;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.ecs.exec.Binary;
import com.welbenex.ecs.exec.DataPointer;
import com.welbenex.ecs.exec.Memory;
import com.welbenex.ecs.exec.Numeric;
import com.welbenex.ecs.exec.UnbufferedMemory;
import com.welbenex.ecs.exec.Variable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Implementation of the Ezasoket API.
 *
 */

public class EzasoketContext {
	
	/**
	 * Connect and read defaults are in milliseconds, as Socket.connect and setSoTimeout take them;
	 * the close default is in seconds, the unit of SO_LINGER.
	 */
	private static final int connectTimeoutDefault = 10000;
	private static final int readTimeoutDefault = 10000;
	private static final int closeTimeoutDefault = 10;
	private static final boolean keepAliveDefault = false;
	
	/**
	 * Descriptor to socket; entries are added only by getSocket() and removed only through
	 * removeDescriptor.
	 */
	private final Map<Integer, Socket> socketHandles = new HashMap<>();

	/**
	 * Read, close and keep-alive settings are copied into a socket when getSocket() creates it, so
	 * later changes affect only new sockets; connectTimeout is read at connect time.
	 */
	private int connectTimeout = connectTimeoutDefault;
	private int readTimeout = readTimeoutDefault;
	private int closeTimeout = closeTimeoutDefault;
	private boolean keepAlive = keepAliveDefault;
	private static byte[] getIpBytes(String ip) {
		String[] ipNodes = ip.split("\\.");
		byte[] ipBytes = new byte[4];

		for (int i = 0; i < 4; i++) {
			ipBytes[i] = (byte)Integer.parseInt(ipNodes[i]);
		}
		return ipBytes;
	}
	/**
	 * Integer.valueOf throws on non-numeric text and triggers the reset, but Boolean.valueOf never
	 * throws: any keep-alive value other than "true", ignoring case, gives false.
	 */
	public EzasoketContext(){
		// Any invalid property resets all settings to their defaults
		try{
			connectTimeout = Optional.ofNullable(System.getProperty("ezasoket-connectTimeout")).map(s -> Integer.valueOf(s)).orElse(connectTimeoutDefault);
			readTimeout = Optional.ofNullable(System.getProperty("ezasoket-readTimeout")).map(s -> Integer.valueOf(s)).orElse(readTimeoutDefault);
			closeTimeout = Optional.ofNullable(System.getProperty("ezasoket-closeTimeout")).map(s -> Integer.valueOf(s)).orElse(closeTimeoutDefault);
			keepAlive = Optional.ofNullable(System.getProperty("ezasoket-keepAlive")).map(s -> Boolean.valueOf(s)).orElse(keepAliveDefault);
		}catch(Exception e){
			connectTimeout = connectTimeoutDefault;
			readTimeout = readTimeoutDefault;
			closeTimeout = closeTimeoutDefault;
			keepAlive = keepAliveDefault;
		}
	}
	/**
	 * Always returns 0. Negative values have meaning: a negative connect timeout means an untimed
	 * connect, a negative read timeout leaves the socket's default, and a negative close timeout
	 * turns linger off.
	 */
	public int setTimeouts(int connectTimeout,int readTimeout,int closeTimeout,boolean keepAlive){
		this.connectTimeout = connectTimeout;
		this.readTimeout = readTimeout;
		this.closeTimeout = closeTimeout;
		this.keepAlive = keepAlive;
		
		return 0;
	}
	/**
	 * Picks map size + 1 and steps up past taken keys: with {1,2} it returns 3; after closing 1,
	 * {2,3} gives size 2, so 3 is tried, is taken, and 4 is returned. The socket comes from a
	 * SocketChannel, so getChannel() is non-null, which select() depends on.
	 */
	public int getSocket() throws IOException{
		
		int s = socketHandles.size() + 1;
		while (socketHandles.containsKey(s))
			s++;
		socketHandles.put(s, SocketChannel.open().socket());
		Socket S = socketHandles.get(s);
		// A zero read timeout means reads wait indefinitely.
		if(readTimeout >= 0)
			S.setSoTimeout(readTimeout);
		// With linger on, close() may block for up to closeTimeout seconds while unsent data
		// drains.
		if(closeTimeout >= 0)
			S.setSoLinger(true, closeTimeout);
		else
			S.setSoLinger(false, -1);
		if(keepAlive)
			S.setKeepAlive(keepAlive);
		return s;
	}

	/**
	 * Returns null for a descriptor that is not in the map.
	 */
	public Socket getSocket(Integer id) {
		return socketHandles.get(id);
	}

	/**
	 * The finally block removes the descriptor in every case. Codes: 0 closed, 10220 unknown or
	 * already closed, 42 close failed with IOException, 1 any other exception.
	 */
	public int closeSocket(int descriptor) {
		int rc = 0;

		try {
			Socket s = getSocket(descriptor);
			if (s != null && !s.isClosed()) {
				s.close();
			} else {
				rc = 10220;
			}

		} catch (IOException ioe) {
			rc = 42;
		} catch (Exception e) {
			rc = 1; 
		} finally {
			removeDescriptor(descriptor);
		}

		return rc;
	}

	/**
	 * Reads iName as a socket address: bytes 0-1 are a signed family, 2-3 an unsigned port, 4-7 an
	 * IPv4 address. Example: 00 02 1F 90 7F 00 00 01 gives family 2, port 8080, 127.0.0.1. Codes:
	 * 10221 for a family other than 2, 10220 for an unknown descriptor, 5 for I/O failure,
	 * including refusal or timeout.
	 */
	public int connectSocket(int descriptor, IDatatype iName) {
		int rc = 0;
		byte[] iNameBytes = iName.toByteArray();
		int family = (new BigInteger(Arrays.copyOfRange(iNameBytes, 0, 2))).intValue();
		// The signum 1 keeps high ports positive: FF FF gives 65535, not -1.
		int port = (new BigInteger(1, Arrays.copyOfRange(iNameBytes, 2, 4))).intValue();
		byte[] addr = Arrays.copyOfRange(iNameBytes, 4, 8);
		if (family == 2) {
			try {
				Socket s = getSocket(descriptor);
				if (s != null) {
					InetAddress inetAddress = InetAddress.getByAddress(addr);
					InetSocketAddress endpoint = new InetSocketAddress(inetAddress, port);
					// A zero timeout makes Socket.connect wait without limit.
					if(connectTimeout >= 0)
						s.connect(endpoint, connectTimeout);
					else
						s.connect(endpoint);
				} else {
					rc = 10220; //EBADF
				}
				
			} catch(UnknownHostException uhe) {
				rc = 6;
			}
			catch (IOException ioe) {
				rc = 5; 
			} catch (Exception e) {
				rc = 1; 
			} 
		} else {
			rc = 10221; //EBad address family
		}

		return rc;
	}

	/**
	 * Each call builds a fresh record. setPointers runs even when the lookup returned -1, so
	 * iHostEnt is always pointed at the structure.
	 */
	public int getHostByName(String host, IDatatype iHostEnt) {
		int rc = 0;
		Hostent hostent = new Hostent();
		hostent.doInitializations();
		hostent.doDeclarations();
		rc = hostent.setHostent(host, iHostEnt);
		hostent.setPointers(iHostEnt);
		return rc;
	}

	/**
	 * The fresh Hostent's fields are relocated by getHostEnt onto the record that the pointer in
	 * params[0] refers to, so its own new memory is not what gets read.
	 */
	public int getNextHostEnt(Object[] params) {
		int rc = 0;
		Hostent hostent = new Hostent();
		hostent.doInitializations();
		hostent.doDeclarations();
		rc = hostent.getHostEnt(params);
		return rc;
	}

	/**
	 * Writes the local address as four bytes into iRetCode. Returns -1 when the local host cannot
	 * be resolved or a part of the address text is not a number.
	 */
	public int getHostId(IDatatype iRetCode ) {
		int rc = 0;

		String ip = null;

		try {
			InetAddress localIp = InetAddress.getLocalHost();
			ip = localIp.getHostAddress();
			byte[] ipBytes = getIpBytes(ip);
			iRetCode.fromByteArray(ipBytes);
		} catch(UnknownHostException uhe) {
			uhe.printStackTrace();
			rc = -1;
		} catch (NumberFormatException nfe) {
			nfe.printStackTrace();
			rc = -1;
		}

		return rc;
	}

	/**
	 * Codes: 10217 when the socket is unknown, unconnected or closed, 10666 on an I/O failure. In
	 * both cases closeSocket also removes the descriptor.
	 */
	public int recvFromSocket(int descriptor, int nBytes, IDatatype iBuffer, IDatatype iRetCode) {

		int rc = 0;

		Socket s = getSocket(descriptor);

		if (s != null && s.isConnected() & !s.isClosed()) {
			try {
				DataInputStream input = new DataInputStream(s.getInputStream());
				byte[] buf = new byte[nBytes];
				// A single read: the count may be below nBytes, or -1 at end of stream. iBuffer
				// gets the whole nBytes array, zero-filled past the count. A read timeout raises
				// SocketTimeoutException, an IOException, so it closes the socket.
				int bytesRead = input.read(buf);
				iRetCode.fromInt(bytesRead);
				iBuffer.fromByteArray(buf);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				rc = 10666; 
				closeSocket(descriptor);
			}
		} else {
			rc = 10217; // Bad descriptor
			closeSocket(descriptor);
		}

		return rc;
	}

	/**
	 * Uses only params 1-4, 9 and 10, and checks a single socket, the one derived from the
	 * max-socket value. Masks are tested only for being above zero. The readiness count, or -1,
	 * goes to iRetCode; the method itself always returns 0.
	 */
	public int select(Object[] params) {
		int rc = 0;
		IDatatype iMaxSoc = (IDatatype)params[1];
		IDatatype iTimeout = (IDatatype)params[2];
		Variable iReadSendMask = (Variable)params[3];
		Variable iWriteSendMask = (Variable)params[4];
		IDatatype iErrNo = (IDatatype)params[9];
		IDatatype iRetCode = (IDatatype)params[10];


		// Masks are read as signed big-endian, so one with its top bit set is negative and counts
		// as not set.
		int rsndmsk  = new BigInteger(iReadSendMask.getBytes()).intValue();
		int wsndmsk = new BigInteger(iWriteSendMask.getBytes()).intValue();

		// Bytes 0-3 are seconds and 4-7 microseconds; both are combined into milliseconds.
		// Example: 2 s and 500000 µs gives 2.5 × 1000 = 2500 ms. 999 µs alone gives 0.999 ms,
		// truncated to 0, which means poll.
		byte[] iTimeoutBytes = iTimeout.toByteArray();
		BigDecimal decSec = new BigDecimal(new BigInteger(Arrays.copyOfRange(iTimeoutBytes, 0, 4)));
		BigDecimal decMicro = new BigDecimal(new BigInteger(Arrays.copyOfRange(iTimeoutBytes, 4, 8)));
		decMicro = decMicro.divide(new BigDecimal(1000000));
		long timeOut = (decSec.add(decMicro)).multiply(new BigDecimal(1000)).longValue();

		int readyCount = 0;

		// The descriptor in the select call seems to be shifted by -1
		int descriptor = iMaxSoc.toInt() - 1;

		Socket s = getSocket(descriptor);
		SocketChannel socketChannel = s == null ? null : s.getChannel();
		if (socketChannel != null) {
			try {
				// A channel must be non-blocking to be registered with a selector. The finally
				// block restores blocking mode so the stream reads and writes elsewhere keep
				// working.
				socketChannel.configureBlocking(false);

				Selector selector = Selector.open();

				// With neither mask above zero no key is registered, so nothing can become ready
				// and the count stays 0.
				if (rsndmsk > 0) {
					if (wsndmsk > 0) {
						socketChannel.register(selector,
							SelectionKey.OP_READ | SelectionKey.OP_WRITE);
					} else {
						socketChannel.register(selector,
							SelectionKey.OP_READ);
					}
				} else {
					if (wsndmsk > 0) {
						socketChannel.register(selector,
							SelectionKey.OP_WRITE);
					}
				}

				// Zero goes to selectNow because select(0) would block indefinitely instead of
				// polling.
				if (timeOut < 0) {
					readyCount = selector.select();
				} else if (timeOut > 0) {
					readyCount = selector.select(timeOut);
				} else {
					readyCount = selector.selectNow();
				}
				// Closing the selector cancels the registration, which configureBlocking(true)
				// requires.
				selector.close();

			} catch (IOException ioe) {
				ioe.printStackTrace();
				readyCount = -1;
				iErrNo.fromText("00001");
			} finally {
				try {
					socketChannel.configureBlocking(true);
				} catch (IOException ioe) {}
			}
		} else { 
			// A max-socket value of 1 or less gives descriptor 0 or below, reported as invalid;
			// otherwise no socket exists.
			readyCount = -1;
			if (descriptor <= 0) {
				iErrNo.fromText("10167"); // EINVAL
			} else {
				iErrNo.fromText("10169"); // ENOTSOCK
			}
		}


		iRetCode.fromInt(readyCount);

		return rc;
	}

	/**
	 * Writes the first nBytes of the buffer. output.size() counts only bytes written through this
	 * new stream, so iRetCode gets nBytes. Codes: 10217 if the socket is unknown or unconnected, 5
	 * on an I/O failure; both also drop the descriptor.
	 */
	public int writeToSocket(int descriptor, int nBytes, IDatatype iBuffer, IDatatype iRetCode) {
		int rc = 0;

		Socket s = getSocket(descriptor);

		if (s != null && s.isConnected()) {
			try {
				DataOutputStream output = new DataOutputStream(s.getOutputStream());
				output.write(iBuffer.toByteArray(), 0, nBytes);
				iRetCode.fromInt(output.size());
			} catch (IOException ioe) {
				rc = 5; 
				closeSocket(descriptor);
			}
		} else {
			rc = 10217; // Bad descriptor
			closeSocket(descriptor);
		}

		return rc;
	}

	/**
	 * Drops the map entry only; the socket is not closed here.
	 */
	private void removeDescriptor(int id) {
		socketHandles.remove(id);
	}

	/**
	 * Host record with room for 10 aliases and 10 IPv4 addresses. Its arrays are used with indexes
	 * 1 through 10.
	 */
	class Hostent{

		/**
		 * setHostent stops once entry 10 is stored (entryNum > 9). The two PLUS_ONE values are
		 * exclusive upper bounds for indexes 1 through 10.
		 */
		private static final int ALIAS_LIMIT_MINUS_ONE = 9;
		private static final int ALIAS_LIMIT_PLUS_ONE = 11;
		private static final int ADDR_LIMIT_PLUS_ONE = 11;
		

		private int offset = 0;

		public DataPointer hostent_ptr;
		public DataPointer hostname_ptr;
		public DataPointer alias_list_ptr;
		public Binary hostent_family;
		public Binary host_addr_length;
		public DataPointer host_addr_list_ptr;
		public Variable hostent_structure;
		public DataPointer alias_name_ptr;
		public Variable alias_names_grp_ptrs;
		public DataPointer host_addr_ptr;
		public Variable host_addr_grp_ptrs;
		public Variable hostname;
		public Variable alias_name;
		public Variable alias_names_grp;
		public Binary host_addr;
		public Variable host_addr_grp;

		public DataPointer[] alias_name_ptr__1;
		public Variable[] alias_name__1;
		public DataPointer[] host_addr_ptr__1;
		public Numeric[] host_addr__1;

		private Hostent() {
			
		}
		
		private void doInitializations() {		
			hostent_ptr = new DataPointer();
			hostname_ptr = new DataPointer();
			alias_list_ptr = new DataPointer();
			hostent_family = new Binary();
			host_addr_length = new Binary();
			host_addr_list_ptr = new DataPointer();
			hostent_structure = new Variable();
			alias_name_ptr = new DataPointer();
			alias_names_grp_ptrs = new Variable();
			host_addr_ptr = new DataPointer();
			host_addr_grp_ptrs = new Variable();
			hostname = new Variable();
			alias_name = new Variable();
			alias_names_grp = new Variable();
			host_addr = new Binary();
			host_addr_grp = new Variable();
		}

		/**
		 * Lays out 2949 bytes: the hostent pointer at 0, then a 20-byte structure at 4 through 23.
		 * Ten alias pointers follow at 24, ten address pointers at 64, a 255-byte host name at
		 * 104, ten 255-byte aliases at 359, and ten 4-byte addresses at 2909, ending at 2949.
		 */
		private void doDeclarations() {

			// ----------------------------------------------------
			// All declarations...
			//-----------------------------------------------------

			Memory _memory = new UnbufferedMemory(2949, "hostent.Wrk");

			// offset relative to 0
			offset = 0;
			// ================================================================
			offset += 0;
			hostent_ptr.declare(_memory, offset, 4, null, null, null, null, null, hostent_structure, 0);
			// ================================================================
			offset += 4;
			hostname_ptr.declare(_memory, offset, 4, null, null, null, hostent_structure, null, alias_list_ptr, 0);
			// ================================================================
			offset += 4;
			alias_list_ptr.declare(_memory, offset, 4, null, null, null, hostent_structure, null, hostent_family, 0);
			// ================================================================
			offset += 4;
			hostent_family.declare(_memory, offset, 4, null, 8, "", hostent_structure, null, host_addr_length, 67108864);
			// ================================================================
			offset += 4;
			host_addr_length.declare(_memory, offset, 4, null, 8, "", hostent_structure, null, host_addr_list_ptr, 67108864);
			// ================================================================
			offset += 4;
			host_addr_list_ptr.declare(_memory, offset, 4, null, null, null, hostent_structure, null, null, 0);
			// ================================================================
			offset -= 16;
			hostent_structure.declare(_memory, offset, 20, null, null, null, null, hostname_ptr, alias_names_grp_ptrs, 0);
			// ----------------------------------------------------------------
			offset += 20;
			alias_name_ptr.declare(_memory, offset, 4, null, null, null, alias_names_grp_ptrs, null, null, 0, 1, 10, null);
			// ================================================================
			offset += 0;
			alias_names_grp_ptrs.declare(_memory, offset, 40, null, null, null, null, alias_name_ptr, host_addr_grp_ptrs, 0);
			// ================================================================
			offset += 40;
			host_addr_ptr.declare(_memory, offset, 4, null, null, null, host_addr_grp_ptrs, null, null, 0, 1, 10, null);
			// ================================================================
			offset += 0;
			host_addr_grp_ptrs.declare(_memory, offset, 40, null, null, null, null, host_addr_ptr, hostname, 0);
			// ================================================================
			offset += 40;
			hostname.declare(_memory, offset, 255, null, null, null, null, null, alias_names_grp, 0);
			// ================================================================
			offset += 255;
			alias_name.declare(_memory, offset, 255, null, null, null, alias_names_grp, null, null, 0, 1, 10, null);
			// ================================================================
			offset += 0;
			alias_names_grp.declare(_memory, offset, 2550, null, null, null, null, alias_name, host_addr_grp, 0);
			// ================================================================
			offset += 2550;
			host_addr.declare(_memory, offset, 4, null, 8, null, host_addr_grp, null, null, 67108864, 1, 10, null);
			// ================================================================
			offset += 0;
			host_addr_grp.declare(_memory, offset, 40, null, null, null, null, host_addr, null, 0);


			// Expands each repeating declaration into per-index objects so the loops can address
			// entries 1 through 10.
			alias_name_ptr__1 = alias_name_ptr.createArray1();
			alias_name__1 = alias_name.createArray1();
			host_addr_ptr__1 = host_addr_ptr.createArray1();
			host_addr__1 = host_addr.createNumericArray1();

		}

		/**
		 * iHostAliasSeq and iHostAddrSeq are cursors: the caller passes the index last returned (0
		 * to start) and gets the next entry and its index back. At the end of a list the length
		 * output is set to 0 and the cursor is left unchanged. Returns -1 if either list is empty.
		 */
		private int getHostEnt(Object[] params) {
			int rc = 0;
			IDatatype iHostEnt = (IDatatype)params[0];
			IDatatype iHostNameLength = (IDatatype)params[1];
			IDatatype iHostNameValue = (IDatatype)params[2];
			IDatatype iHostAliasCount = (IDatatype)params[3];
			IDatatype iHostAliasSeq = (IDatatype)params[4];
			IDatatype iHostAliasLength = (IDatatype)params[5];
			IDatatype iHostAliasValue = (IDatatype)params[6];
			IDatatype iHostAddrType = (IDatatype)params[7];
			IDatatype iHostAddrLength = (IDatatype)params[8];
			IDatatype iHostAddrCount = (IDatatype)params[9];
			IDatatype iHostAddrSeq = (IDatatype)params[10];
			IDatatype iHostAddrValue = (IDatatype)params[11];

			hostent_ptr.setAddressToAddress((Variable)iHostEnt);
			hostent_structure.setAddressToPointer(hostent_ptr);
			hostname.setAddressToPointer(hostname_ptr);
			String hoststr = hostname.toString().trim();
			iHostNameValue.fromText(hoststr);
			iHostNameLength.fromInt(hoststr.length());


			alias_names_grp_ptrs.setAddressToPointer(alias_list_ptr);
			int aliasCnt = 1;
			// Counts set pointers from index 1 to the first null: with slots 1-3 set and 4 null,
			// the loop stops at 4 and the decrement gives 3.
			while (aliasCnt < ALIAS_LIMIT_PLUS_ONE) {
				if (alias_name_ptr__1[aliasCnt].isNullPointer()) {
					break;
				}
				aliasCnt++;
			}
			aliasCnt--;
			if (aliasCnt == 0) {
				rc = -1;
			}

			iHostAliasCount.fromInt(aliasCnt);

			int aliasEntryNum = iHostAliasSeq.toInt();
			aliasEntryNum++;
			if (aliasEntryNum <= aliasCnt) {
				alias_name__1[aliasEntryNum].setAddressToPointer(alias_name_ptr__1[aliasEntryNum]);
				iHostAliasValue.fromByteArray(alias_name__1[aliasEntryNum].getBytes());
				iHostAliasLength.fromInt(alias_name__1[aliasEntryNum].toString().trim().length());
				iHostAliasSeq.fromInt(aliasEntryNum);
			} else {
				iHostAliasLength.fromInt(0);
			}

			host_addr_grp_ptrs.setAddressToPointer(host_addr_list_ptr);
			int addrCnt = 1;
			while (addrCnt < ADDR_LIMIT_PLUS_ONE) {
				if (host_addr_ptr__1[addrCnt].isNullPointer()) {
					break;
				}
				addrCnt++;
			}
			addrCnt--;
			if (addrCnt == 0) {
				rc = -1;
			}
			iHostAddrCount.fromInt(addrCnt);
			// Type and length are fixed at 2 and 4; the record's own family and length fields are
			// not read.
			iHostAddrType.fromInt(2); // or use AF_INET
			iHostAddrLength.fromInt(4);

			int addrEntryNum = iHostAddrSeq.toInt();
			addrEntryNum++;
			if (addrEntryNum <= addrCnt) {
				host_addr__1[addrEntryNum].setAddressToPointer(host_addr_ptr__1[addrEntryNum]);
				iHostAddrValue.fromByteArray(host_addr__1[addrEntryNum].getBytes());
				iHostAddrSeq.fromInt(addrEntryNum);
			} else {
				iHostAddrLength.fromInt(0);
			}

			return rc;
		}

		/**
		 * Resolves every address, skips IPv6, and stores up to 10 IPv4 entries, each one's
		 * canonical name in alias slot i and its four bytes in address slot i. The remaining slots
		 * are filled with NULs so setPointers stops at the first empty alias.
		 */
		private int setHostent(String host, IDatatype iHostEnt) {
			int rc = 0;

			try {

				InetAddress[] ipAddress = InetAddress.getAllByName(host);

				hostname.fromText(host);

				int entryNum = 0;
				for (InetAddress ip: 
					ipAddress) {
					if (ip instanceof Inet6Address) {
						continue;
					}
					entryNum++;
					// getCanonicalHostName may perform a reverse lookup per address.
					alias_name__1[entryNum].fromText(ip.getCanonicalHostName());
					host_addr__1[entryNum].fromByteArray(getIpBytes(ip.getHostAddress()));
					if (entryNum > ALIAS_LIMIT_MINUS_ONE) {
						break;
					}
				}

				// The pre-increment starts after the last stored entry: with 3 stored, slots 4
				// through 10 are cleared. With 10 stored, 11 fails the test and nothing is
				// cleared.
				while (++entryNum < ALIAS_LIMIT_PLUS_ONE) {
					alias_name__1[entryNum].fromText("\0\0");
					host_addr__1[entryNum].fromText("\0\0\0\0");
				}
			} catch (UnknownHostException uhe) {
				uhe.printStackTrace();
				rc = -1;
			} catch (Exception e) {
				e.printStackTrace();
				rc = -1;
			}

			return rc;
		}

		/**
		 * Writes addresses into the record's pointer fields, then points the caller's field at the
		 * structure. Alias and address pointers are set pairwise up to the first alias starting
		 * with NUL, and later slots are not written; getHostEnt ends its counts at the first null
		 * pointer.
		 */
		private void setPointers(IDatatype iHostEnt) {

			// Locates hostent_ptr on the caller's storage; the reassignment below changes only the
			// local parameter, so the last statement writes through that same location.
			hostent_ptr.setAddressToAddress((Variable)iHostEnt);
			iHostEnt = hostent_ptr;
			hostent_ptr.setPointerToAddress(hostent_structure);
			hostname_ptr.setPointerToAddress(hostname);
			alias_list_ptr.setPointerToAddress(alias_names_grp_ptrs);
			host_addr_list_ptr.setPointerToAddress(host_addr_grp_ptrs);

			for(int i = 1; i < ALIAS_LIMIT_PLUS_ONE && alias_name__1[i].toString().charAt(0) != '\0'; i++) {
				alias_name_ptr__1[i].setPointerToAddress(alias_name__1[i]);
				host_addr_ptr__1[i].setPointerToAddress(host_addr__1[i]);
			}

			((DataPointer)iHostEnt).setPointerToAddress(hostent_structure);
		}
	}
}

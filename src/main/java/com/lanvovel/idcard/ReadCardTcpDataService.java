/*
 * Declares a card-reader TCP service whose constructor, methods and thread bodies all throw
 * java.lang.Error as soon as they run, so no call here opens a socket, moves bytes or returns a
 * value. The only constructor throws, and any subclass constructor must chain to it, so no
 * instance of the outer class can be created. That also blocks the two inner Thread classes, which
 * need an enclosing instance. Callers get an Error rather than an Exception, so a catch (Exception
 * e) block lets it pass up to the thread's uncaught-exception handler. No field is read or
 * written, so calls share no state.
 */
package com.lanvovel.idcard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.net.Socket;
import java.nio.channels.Selector;
import java.nio.charset.Charset;

/**
 * TCP data service for the card reader. The source of this class did not
 * compile, so every member fails with the compiler's error report.
 */
public class ReadCardTcpDataService {

	/**
	 * Nothing in this class assigns charset or charset2, so both stay at their default null, and
	 * any decoding built on them would first have to set them.
	 */
	private Charset charset;
	private Charset charset2;
	/**
	 * isall, osall and socketin stay null because the constructor throws before any assignment
	 * could run; close_socket takes the same three types as parameters instead of reading these
	 * fields.
	 */
	private BufferedInputStream isall;
	private BufferedOutputStream osall;
	/**
	 * No code here registers or assigns this receiver, so it keeps its default null.
	 */
	private BroadcastReceiver receiver;
	/**
	 * Never opened or assigned in this class, so it stays null.
	 */
	private Selector selector;
	private Socket socketin;
	/**
	 * No method sets this flag, so it keeps the boolean default false for as long as any object
	 * holding it could exist.
	 */
	private boolean switchFlag;
	/**
	 * Never assigned here, so it stays null; no preference is read or written through it.
	 */
	private SharedPreferences systemPreference;

	/**
	 * Throws Error before returning, so new ReadCardTcpDataService(context) never yields an object
	 * and the Context argument is not kept. The message is a fixed string, so logging it shows the
	 * same text whatever context is passed.
	 */
	public ReadCardTcpDataService(Context context) {
		throw new Error("Unresolved compilation problems: \n\ttream cannot be resolved to a type\n\tSyntax error, insert \"enum Identifier\" to complete EnumHeader\n\tSyntax error, insert \"EnumBody\" to complete BlockStatement\n\tketin cannot be resolved\n\tSyntax error on tokens, delete these tokens\n\te cannot be resolved\n\tSyntax error on token \"}\", delete this token\n\tIllegal modifier for parameter sent; only final is permitted\n\tSyntax error on token \"(\", ; expected\n\tSyntax error on token \",\", ; expected\n\tSyntax error on token \")\", ; expected\n\tSyntax error, insert \"}\" to complete Block\n\tSyntax error, insert \"Finally\" to complete BlockStatements\n\tSyntax error, insert \"}\" to complete Block\n\tt cannot be resolved to a type\n\tSyntax error on token \"\", \"\", . expected\n\tSyntax error, insert \";\" to complete BlockStatements\n\tsend cannot be resolved to a type\n\tSyntax error on token \"2.\", ; expected\n\tString literal is not properly closed by a double-quote\n\tSyntax error on tokens, delete these tokens\n\tSyntax error on token \"}\", delete this token\n\tSyntax error on token \"(\", ; expected\n\tSyntax error on token \")\", ; expected\n\tSyntax error, insert \")\" to complete Expression\n\tSyntax error, insert \";\" to complete Statement\n\tSyntax error, insert \"}\" to complete Block\n\tString literal is not properly closed by a double-quote\n\trevbuf cannot be resolved to a variable\n\tSyntax error on tokens, delete these tokens\n\te1 cannot be resolved\n\trevbuf cannot be resolved to a variable\n\trevbuf cannot be resolved to a variable\n\tSyntax error on token \"}\", delete this token\n\tSyntax error, insert \"VariableDeclarators\" to complete LocalVariableDeclaration\n\tSyntax error, insert \";\" to complete LocalVariableDeclarationStatement\n\tvoid is an invalid type for the variable $missing$\n\tSyntax error, insert \";\" to complete Statement\n\tSyntax error, insert \";\" to complete BlockStatements\n\tSyntax error, insert \")\" to complete Expression\n\tSyntax error, insert \")\" to complete ArgumentList\n\tSyntax error, insert \"}\" to complete Block\n\ts cannot be resolved to a variable\n\tSyntax error on token \")\", { expected\n\tSyntax error, insert \"VariableDeclarators\" to complete LocalVariableDeclaration\n\tSyntax error, insert \";\" to complete LocalVariableDeclarationStatement\n\tvoid is an invalid type for the variable $missing$\n\tThe left-hand side of an assignment must be a variable\n\tSyntax error on token \"{\", invalid AssignmentOperator\n\tUnexpected end of comment\n\tThe left-hand side of an assignment must be a variable\n\tSyntax error, insert \"AssignmentOperator Expression\" to complete Expression\n\tSyntax error on token \"}\", { expected\n\tSyntax error on token \"catch\", for expected\n\tSyntax error, insert \"; ; ) Statement\" to complete ForStatement\n\tSyntax error on tokens, delete these tokens\n\tSyntax error, insert \"Identifier (\" to complete MethodHeaderName\n\tSyntax error, insert \"}\" to complete ClassBody\n\tSyntax error, insert \";\" to complete MethodDeclaration\n\tSyntax error, insert \")\" to complete MethodDeclaration\n\tSyntax error on tokens, delete these tokens\n\te cannot be resolved\n\tSyntax error on token \"}\", delete this token\n\tSyntax error, insert \"VariableDeclarators\" to complete LocalVariableDeclaration\n\tSyntax error, insert \";\" to complete LocalVariableDeclarationStatement\n\tvoid is an invalid type for the variable $missing$\n\tSyntax error, insert \";\" to complete Statement\n\tSyntax error, insert \";\" to complete LocalVariableDeclarationStatement\n\tSyntax error on tokens, delete these tokens\n\tSyntax error, insert \";\" to complete BlockStatements\n\tSyntax error on tokens, delete these tokens\n\tSyntax error on tokens, delete these tokens\n\tSyntax error on token \")\", ++ expected\n\tSyntax error on token \"==\", invalid (\n\tThe left-hand side of an assignment must be a variable\n\taChar cannot be resolved to a variable\n\taChar cannot be resolved to a variable\n\taChar cannot be resolved to a variable\n\taChar cannot be resolved to a variable\n\taChar cannot be resolved to a variable\n\taChar cannot be resolved to a variable\n\taChar cannot be resolved to a variable\n\tout cannot be resolved to a variable\n\toutLen cannot be resolved to a variable\n\taChar cannot be resolved to a variable\n\taChar cannot be resolved to a variable\n\taChar cannot be resolved to a variable\n\taChar cannot be resolved to a variable\n\taChar cannot be resolved to a variable\n\taChar cannot be resolved to a variable\n\taChar cannot be resolved to a variable\n\taChar cannot be resolved to a variable\n\tout cannot be resolved to a variable\n\toutLen cannot be resolved to a variable\n\taChar cannot be resolved to a variable\n\tout cannot be resolved to a variable\n\toutLen cannot be resolved to a variable\n\taChar cannot be resolved to a variable\n\tout cannot be resolved to a variable\n\toutLen cannot be resolved to a variable\n");
	}

	/**
	 * Throws Error whatever socket and streams are passed, including nulls, so none of the three
	 * arguments is closed or flushed by this call.
	 */
	private void close_socket(Socket st, BufferedInputStream is, BufferedOutputStream os) {
		throw new Error("Unresolved compilation problem: \n\tSyntax error on token \")\", ++ expected\n");
	}

	/**
	 * Holds this object's monitor while running, but throws before any return statement. A caller
	 * checking the int result never receives one, and the host and port are never contacted.
	 */
	synchronized public int connect(String host, int port) {
		throw new Error("Unresolved compilation problems: \n\tketin cannot be resolved\n\tSyntax error on tokens, delete these tokens\n\te cannot be resolved\n\tSyntax error on token \"}\", delete this token\n\tIllegal modifier for parameter sent; only final is permitted\n\tSyntax error on token \"(\", ; expected\n\tSyntax error on token \",\", ; expected\n\tSyntax error on token \")\", ; expected\n\tSyntax error, insert \"}\" to complete Block\n\tSyntax error, insert \"Finally\" to complete BlockStatements\n\tSyntax error, insert \"}\" to complete Block\n");
	}

	/**
	 * Throws for every value of max, whether zero, negative or large, so no byte array, not even
	 * an empty one, comes back to the caller.
	 */
	synchronized public byte[] receive(int max) {
		throw new Error("Unresolved compilation problems: \n\trevbuf cannot be resolved to a variable\n\tSyntax error on tokens, delete these tokens\n\te1 cannot be resolved\n\trevbuf cannot be resolved to a variable\n\trevbuf cannot be resolved to a variable\n\tSyntax error on token \"}\", delete this token\n\tSyntax error, insert \"VariableDeclarators\" to complete LocalVariableDeclaration\n\tSyntax error, insert \";\" to complete LocalVariableDeclarationStatement\n\tvoid is an invalid type for the variable $missing$\n\tSyntax error, insert \";\" to complete Statement\n\tSyntax error, insert \";\" to complete BlockStatements\n\tSyntax error, insert \")\" to complete Expression\n\tSyntax error, insert \")\" to complete ArgumentList\n\tSyntax error, insert \"}\" to complete Block\n\ts cannot be resolved to a variable\n");
	}

	/**
	 * Throws at once. Because a synchronized method releases its monitor when it completes
	 * abruptly, the Error does not leave this object locked for the other synchronized methods.
	 */
	synchronized public void revbytethread()  {
		throw new Error("Unresolved compilation problem: \n\tSyntax error, insert \";\" to complete BlockStatements\n");
	}
	
	/**
	 * Throws at once and starts no thread, so a caller expecting a background reader to be running
	 * after this call has none.
	 */
	synchronized public void revthread() {
		throw new Error("Unresolved compilation problems: \n\tSyntax error on token \")\", { expected\n\tSyntax error, insert \"VariableDeclarators\" to complete LocalVariableDeclaration\n\tSyntax error, insert \";\" to complete LocalVariableDeclarationStatement\n\tvoid is an invalid type for the variable $missing$\n\tThe left-hand side of an assignment must be a variable\n\tSyntax error on token \"{\", invalid AssignmentOperator\n\tUnexpected end of comment\n");
	}
	
	/**
	 * Throws before looking at its arguments, so a null data array, a len larger than data.length,
	 * or a len of zero all give the same Error, and no bytes are written.
	 */
	synchronized public int sent(byte[] data, int len) {
		throw new Error("Unresolved compilation problems: \n\tt cannot be resolved to a type\n\tSyntax error on token \"\", \"\", . expected\n\tSyntax error, insert \";\" to complete BlockStatements\n\tsend cannot be resolved to a type\n\tSyntax error on token \"2.\", ; expected\n\tString literal is not properly closed by a double-quote\n\tSyntax error on tokens, delete these tokens\n\tSyntax error on token \"}\", delete this token\n\tSyntax error on token \"(\", ; expected\n\tSyntax error on token \")\", ; expected\n\tSyntax error, insert \")\" to complete Expression\n\tSyntax error, insert \";\" to complete Statement\n\tSyntax error, insert \"}\" to complete Block\n\tString literal is not properly closed by a double-quote\n");
	}

	/**
	 * Throws instead of completing, so it cannot serve as a shutdown step. switchFlag and every
	 * other field are left unchanged at their defaults.
	 */
	synchronized public void stop() {
		throw new Error("Unresolved compilation problems: \n\tThe left-hand side of an assignment must be a variable\n\tSyntax error, insert \"AssignmentOperator Expression\" to complete Expression\n\tSyntax error on token \"}\", { expected\n\tSyntax error on token \"catch\", for expected\n\tSyntax error, insert \"; ; ) Statement\" to complete ForStatement\n\tSyntax error on tokens, delete these tokens\n\tSyntax error, insert \"Identifier (\" to complete MethodHeaderName\n\tSyntax error, insert \"}\" to complete ClassBody\n\tSyntax error, insert \";\" to complete MethodDeclaration\n\tSyntax error, insert \")\" to complete MethodDeclaration\n");
	}

	/**
	 * Being static, this is the one entry point reachable without an instance, yet it still throws
	 * for every char array, offset and length, including null or out-of-range ones, and never
	 * returns a String.
	 */
	public static String fromEncodedUnicode(char[] str, int offset, int length) {
		throw new Error("Unresolved compilation problems: \n\tSyntax error on token \"==\", invalid (\n\tThe left-hand side of an assignment must be a variable\n\taChar cannot be resolved to a variable\n\taChar cannot be resolved to a variable\n\taChar cannot be resolved to a variable\n\taChar cannot be resolved to a variable\n\taChar cannot be resolved to a variable\n\taChar cannot be resolved to a variable\n\taChar cannot be resolved to a variable\n\tout cannot be resolved to a variable\n\toutLen cannot be resolved to a variable\n\taChar cannot be resolved to a variable\n\taChar cannot be resolved to a variable\n\taChar cannot be resolved to a variable\n\taChar cannot be resolved to a variable\n\taChar cannot be resolved to a variable\n\taChar cannot be resolved to a variable\n\taChar cannot be resolved to a variable\n\taChar cannot be resolved to a variable\n\tout cannot be resolved to a variable\n\toutLen cannot be resolved to a variable\n\taChar cannot be resolved to a variable\n\tout cannot be resolved to a variable\n\toutLen cannot be resolved to a variable\n\taChar cannot be resolved to a variable\n\tout cannot be resolved to a variable\n\toutLen cannot be resolved to a variable\n");
	}

	/**
	 * A non-static inner class, so creating one needs an enclosing ReadCardTcpDataService instance
	 * through outer.new ClientThread(). Since the outer constructor always throws, no such
	 * instance can be supplied. Its six fields are never assigned and keep their defaults: zero
	 * for the ints and null for the socket and streams.
	 */
	class ClientThread extends Thread {
		private int flag;
		private BufferedInputStream is;
		private BufferedOutputStream os;
		private int sendmessageflag;
		private Socket socket;
		private int syn_flag;

		/**
		 * If this thread were ever started, the Error would end it straight away and go to the
		 * thread's UncaughtExceptionHandler, because Thread.run has no caller in user code to
		 * catch it.
		 */
		@Override
		public void run() {
			throw new Error("Unresolved compilation problem: \n\tSyntax error on tokens, delete these tokens\n");
		}
	}

	/**
	 * Has the same shape as ClientThread, with fields of the same names and types, but they are
	 * separate per instance and not shared with ClientThread. Construction likewise needs an outer
	 * instance that cannot exist.
	 */
	class ReceiveByteThread extends Thread {
		private int flag;
		private BufferedInputStream is;
		private BufferedOutputStream os;
		private int sendmessageflag;
		private Socket socket;
		private int syn_flag;

		/**
		 * Throws as soon as the thread runs, so no bytes are read from the stream and control
		 * passes to the thread's uncaught-exception handler.
		 */
		@Override
		public void run() {
			throw new Error("Unresolved compilation problem: \n\tSyntax error on tokens, delete these tokens\n");
		}
	}
}

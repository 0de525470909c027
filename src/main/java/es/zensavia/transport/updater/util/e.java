/*
 * Exposes a few utility entry points named a and b: one formats a schema after passing each
 * argument through encodeArg, one renders the current time, one parses an XML string into a new
 * XmlHandler with external entities switched off, and one sleeps a second per step while logging
 * the steps left. None of them calls a library directly. Each goes through a private helper that
 * links a call site once through the bootstrap vI, keeps the site or the linking error in its own
 * slot of Linkage.cells, and then invokes the site's target. Linking happens lazily on each
 * helper's first call, so a linking failure surfaces there and again on every later call.
 */
package es.zensavia.transport.updater.util;

import es.zensavia.transport.updater.d.XmlHandler;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;

public class e {

	private static final Logger LOG = LoggerFactory.getLogger(e.class);
	/**
	 * Step count used by b(). It is static and not final, so every caller shares one value.
	 */
	private static int retryLimit = 7;

	/**
	 * Fills a second array rather than changing args, each element being encodeArg of the matching
	 * argument with the value from c$c.o. Zero arguments pass an empty array on, and a null args
	 * array fails at args.length.
	 */
	public static String a(String schema, String... args) {
		String[] formatted = new String[args.length];
		for (int each = 0; each < args.length; each++) {
			String arg = args[each];
			try {
				formatted[each] = encodeArg(arg, c$c.o(""));
			} catch (UnsupportedEncodingException failure) {
				// The checked encoding exception becomes an InternalError, so callers of a never
				// declare or catch it.
				throw new InternalError(c$c.o(""));
			}
		}
		return formatArgs(schema, formatted);
	}

	/**
	 * A new formatter on each call means no SimpleDateFormat, which keeps mutable state while
	 * formatting, is shared between threads.
	 */
	public static String a() {
		SimpleDateFormat formatter = new SimpleDateFormat(d$b.C(""));
		return e.dateToString(formatter, new Date());
	}

	/**
	 * Factory, parser and handler are created per call, and the returned handler holds whatever
	 * the parse collected. Parse failures reach the caller unchecked through Linkage.pass even
	 * though nothing is declared.
	 */
	public static XmlHandler a(String xml) {
		SAXParserFactory factory = newSaxParserFactory();
		// keep the parser from resolving external entities of the received document
		try {
			// If the factory rejects this first feature, setFeature throws and the second one is
			// never attempted, so both stay at the parser's defaults.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception unsupported) {
			// the parser keeps its defaults
		}
		SAXParser parser = newSaxParser(factory);
		XmlHandler feed = new XmlHandler();
		e.parseInto(parser, new InputSource(new StringReader(xml)), feed);
		return feed;
	}

	public static void b() {
		a(retryLimit);
	}

	/**
	 * Sleeps before logging, so with maxRetryTimes 7 the log shows 7, 6 and so on down to 1 over
	 * about seven seconds. A count of zero or less runs no step.
	 */
	public static void a(int maxRetryTimes) {
		for (int current = 0; current < maxRetryTimes; current++) {
			try {
				e.sleepMillis(1000L);
				LOG.debug(d$b.C(""),
						e.boxInt(maxRetryTimes - current));
			} catch (InterruptedException interruptedException) {
				// An interrupt ends the loop at once instead of sleeping through the remaining
				// steps.
				e.interruptThread(e.currentThread());
				LOG.error(d$b.C(""), interruptedException);
				break;
			}
		}
	}

	/**
	 * Caches one linking outcome per slot. In every use in this file exactly one of value and
	 * error is non-null.
	 */
	private static final class Linkage {

		/**
		 * Has eleven slots, indexed 0 to 10. Slot 1 holds the bootstrap handle and each other slot
		 * the call site of one private helper, so a new helper needs a larger array.
		 */
		static final AtomicReferenceArray<Linkage> cells=new AtomicReferenceArray<>(11);
		final Object value;
		final LinkageError error;

		Linkage(Object value,LinkageError error){
			this.value=value;
			this.error=error;
		}

		static Linkage keep(int cell,Object value,LinkageError error){
			// compareAndSet lets only the first outcome land. A thread that loses the race gets
			// the stored one back, so all callers of a slot see the same site or the same error.
			cells.compareAndSet(cell,null,new Linkage(value,error));
			return cells.get(cell);
		}

		/**
		 * A stored error is rethrown on each call, so a slot that failed to link is never retried.
		 */
		Object get(){
			if(error!=null) {
				throw error;
			}
			return value;
		}

		/**
		 * args[2] is the call type the caller asked for, and a site whose target type differs is
		 * rejected, so invokeExact on the target can rely on that type. Errors pass through and
		 * any other throwable is wrapped in BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap,Object...args){
			try {
				Object made=bootstrap.invokeWithArguments(args);
				if(!(made instanceof java.lang.invoke.CallSite))
					throw new ClassCastException();
				if(!((CallSite)made).getTarget().type().equals(args[2]))
					throw new WrongMethodTypeException();
				return made;
			} catch(Error t) {
				throw t;
			} catch(Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * Requires a bootstrap with at least two parameters and a Lookup first, runs it, then
		 * casts its result to the class in args[2] through an identity handle.
		 */
		static Object constant(MethodHandle bootstrap,Object...args){
			try {
				if(bootstrap.type().parameterCount()<2||bootstrap.type().parameterType(0)!=MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
			} catch(Error t) {
				throw t;
			} catch(Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * A LinkageError cause is returned as is. Otherwise IncompatibleClassChangeError is the
		 * default, and the access, method and field cases replace it. The new error's cause is the
		 * original cause or, failing that, the exception itself.
		 */
		static LinkageError failure(ReflectiveOperationException thrown){
			if(thrown.getCause() instanceof LinkageError)
				return (LinkageError)thrown.getCause();
			LinkageError error=new IncompatibleClassChangeError(thrown.getMessage());
			if(thrown instanceof IllegalAccessException)
				error=new IllegalAccessError(thrown.getMessage());
			if(thrown instanceof NoSuchMethodException)
				error=new NoSuchMethodError(thrown.getMessage());
			if(thrown instanceof NoSuchFieldException)
				error=new NoSuchFieldError(thrown.getMessage());
			error.initCause(thrown.getCause()==null?thrown:thrown.getCause());
			return error;
		}

		/**
		 * The unchecked cast to T lets any throwable, checked ones included, leave a method that
		 * declares none. The RuntimeException return type only lets callers write throw pass(t),
		 * since the method always throws.
		 */
		static<T extends Throwable>RuntimeException pass(Throwable t)throws T {
			throw (T)t;
		}
	}

	// Bootstrap of the call sites below: deciphers the packed member reference and links it
	private static Object vI(Object callerLookup,Object key,Object callType,Object encoded) {
		MethodHandle handle;
		try {
			char[]keyChars;
			try {
				keyChars=(char[])key;
			} catch(Exception notChars) {
				keyChars=((String)key).toCharArray();
			}
			int a=0,b=0,c=0,d=0;
			int[]x=new int[4];
			// Two key chars pack into each int, the odd-indexed one in the high half: chars 0x41
			// then 0x42 give x[0] = 0x00420041. A key shorter than eight chars fails here, and the
			// catch below reports BootstrapMethodError.
			x[0]=keyChars[1]<<16|keyChars[0];
			x[1]=keyChars[3]<<16|keyChars[2];
			x[2]=keyChars[5]<<16|keyChars[4];
			x[3]=keyChars[7]<<16|keyChars[6];
			char[]chars;
			try {
				chars=(char[])encoded;
			} catch(Exception notChars) {
				chars=((String)encoded).toCharArray();
			}
			int l=chars.length;
			for(int i=0;i<l;i++){
				// Every eight chars the four running words are stirred for 48 rounds with the
				// packed key, so the stream depends on position as well as key.
				if(i%8==0)
					for(int r=0;r<=47;r++){
						b+=a+((a<<6)^(a>>8))+(x[r%4]+r);a+=b+((b<<6)^(b>>8))+(x[r%4]+r);d+=c+((c<<6)^(c>>8))+(x[r%4]+r);c+=d+((d<<6)^(d>>8))+(x[r%4]+r);
					}
				switch(i%8){
				case 0:
					// Compound XOR into a char keeps only the low 16 bits, so a>>16 contributes
					// the high half of a, while b and d contribute their low halves.
					chars[i]^=(a>>16);break;
				case 1:
					chars[i]^=b;break;
				case 2:
					chars[i]^=(c>>16);break;
				case 3:
					chars[i]^=d;break;
				case 4:
					chars[i]^=(a>>16);break;
				case 5:
					chars[i]^=b;break;
				case 6:
					chars[i]^=(c>>16);break;
				case 7:
					chars[i]^=d;break;
				}
			}
			// layout: kind, owner length, owner, name length, name, descriptor
			Class<?> owner=Class.forName(new String(chars,2,chars[1]));
			MethodHandle member;
			// Kind 184 selects a static lookup, and any other kind selects a virtual method on
			// owner.
			switch(chars[0]){
			case 184:
				member=((MethodHandles.Lookup)callerLookup).findStatic(owner,new String(chars,chars[1]+3,chars[chars[1]+2]),MethodType.fromMethodDescriptorString(new String(chars,chars[1]+chars[chars[1]+2]+3,chars.length-(chars[1]+chars[chars[1]+2]+3)),e.class.getClassLoader()));
				break;
			default:
				member=((MethodHandles.Lookup)callerLookup).findVirtual(owner,new String(chars,chars[1]+3,chars[chars[1]+2]),MethodType.fromMethodDescriptorString(new String(chars,chars[1]+chars[chars[1]+2]+3,chars.length-(chars[1]+chars[chars[1]+2]+3)),e.class.getClassLoader()));
				break;
			}
			// asType adapts the member to the caller's call type so helpers can use invokeExact
			// with Object-typed arguments. Any Exception above becomes a BootstrapMethodError
			// without a cause.
			handle=member.asType((MethodType)callType);
		} catch(Exception linkFailure){
			throw new BootstrapMethodError();
		}
		// A ConstantCallSite fixes the target, so each cached site keeps the first member linked.
		return new ConstantCallSite(handle);
	}

	private static String encodeArg(Object arg,Object encoding) throws UnsupportedEncodingException {
		// Every helper below has this shape: read its slot, link on first use through Linkage.site
		// with its own call type, cache success or the LinkageError with keep, then invoke the
		// target.
		Linkage linked=Linkage.cells.get(0);
		if(linked==null) {
			try {
				linked=Linkage.keep(0,Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"",stringTwoObjectsType(),""),null);
			} catch(LinkageError error){
				linked=Linkage.keep(0,null,error);
			}
		}
		try {
			// invokeExact needs static types that match the call type exactly, hence the (String)
			// cast and the Object parameters. Throwables from the target leave unwrapped through
			// Linkage.pass.
			return (String)((CallSite)linked.get()).getTarget().invokeExact(arg,encoding);
		} catch(Throwable t){
			throw Linkage.pass(t);
		}
	}

	private static MethodHandle bootstrapHandle(){
		Linkage linked=Linkage.cells.get(1);
		if(linked==null) {
			try {
				// bootstrapType must match vI's signature, four Objects returning Object. A
				// reflective failure is stored as the LinkageError built by Linkage.failure.
				linked=Linkage.keep(1,MethodHandles.lookup().findStatic(e.class,"",bootstrapType()),null);
			} catch(ReflectiveOperationException failure){
				linked=Linkage.keep(1,null,Linkage.failure(failure));
			} catch(LinkageError error){
				linked=Linkage.keep(1,null,error);
			}
		}
		return (MethodHandle)linked.get();
	}

	private static MethodType bootstrapType(){
		return MethodType.methodType(Object.class,new Class<?>[] {Object.class,Object.class,Object.class,Object.class});
	}

	private static MethodType stringTwoObjectsType(){
		return MethodType.methodType(String.class,new Class<?>[] {Object.class,Object.class});
	}

	/**
	 * Takes Object and Object[] to match stringObjectArrayType exactly. The String[] built by
	 * a(String, String...) is passed in as that Object[].
	 */
	private static String formatArgs(Object schema,Object[]args){
		Linkage linked=Linkage.cells.get(2);
		if(linked==null) {
			try {
				linked=Linkage.keep(2,Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"",stringObjectArrayType(),""),null);
			} catch(LinkageError error){
				linked=Linkage.keep(2,null,error);
			}
		}
		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(schema,args);
		} catch(Throwable thrown){
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType stringObjectArrayType(){
		return MethodType.methodType(String.class,new Class<?>[] {Object.class,Object[].class});
	}

	private static String dateToString(Object format,Object date){
		Linkage linked=Linkage.cells.get(3);
		if(linked==null) {
			try {
				linked=Linkage.keep(3,Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"",stringTwoObjectsType(),""),null);
			} catch(LinkageError error){
				linked=Linkage.keep(3,null,error);
			}
		}
		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(format,date);
		} catch(Throwable thrown){
			throw Linkage.pass(thrown);
		}
	}

	private static SAXParser newSaxParser(Object factory){
		Linkage linked=Linkage.cells.get(4);
		if(linked==null) {
			try {
				linked=Linkage.keep(4,Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"",saxParserType(),""),null);
			} catch(LinkageError error){
				linked=Linkage.keep(4,null,error);
			}
		}
		try {
			return (SAXParser)((CallSite)linked.get()).getTarget().invokeExact(factory);
		} catch(Throwable thrown){
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType saxParserType(){
		return MethodType.methodType(SAXParser.class,new Class<?>[] {Object.class});
	}

	private static SAXParserFactory newSaxParserFactory(){
		Linkage linked=Linkage.cells.get(5);
		if(linked==null) {
			try {
				linked=Linkage.keep(5,Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"",saxParserFactoryType(),""),null);
			} catch(LinkageError error){
				linked=Linkage.keep(5,null,error);
			}
		}
		try {
			return (SAXParserFactory)((CallSite)linked.get()).getTarget().invokeExact();
		} catch(Throwable thrown){
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType saxParserFactoryType(){
		return MethodType.methodType(SAXParserFactory.class,new Class<?>[] {});
	}

	private static void parseInto(Object parser,Object input,Object feed){
		Linkage linked=Linkage.cells.get(6);
		if(linked==null) {
			try {
				linked=Linkage.keep(6,Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"",parseIntoType(),""),null);
			} catch(LinkageError error){
				linked=Linkage.keep(6,null,error);
			}
		}
		// A void call type needs invokeExact in statement form with no cast, as here.
		try {
			((CallSite)linked.get()).getTarget().invokeExact(parser,input,feed);
		} catch(Throwable thrown){
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType parseIntoType(){
		return MethodType.methodType(Void.TYPE,new Class<?>[] {Object.class,Object.class,Object.class});
	}

	/**
	 * The throws clause lets a(int) catch InterruptedException, which can reach it from the target
	 * only through Linkage.pass.
	 */
	private static void sleepMillis(long millis) throws InterruptedException {
		Linkage linked=Linkage.cells.get(7);
		if(linked==null) {
			try {
				linked=Linkage.keep(7,Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"",longVoidType(),""),null);
			} catch(LinkageError error){
				linked=Linkage.keep(7,null,error);
			}
		}
		try {
			((CallSite)linked.get()).getTarget().invokeExact(millis);
		} catch(Throwable thrown){
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType longVoidType(){
		return MethodType.methodType(Void.TYPE,new Class<?>[] {long.class});
	}

	private static Integer boxInt(int value){
		Linkage linked=Linkage.cells.get(8);
		if(linked==null) {
			try {
				linked=Linkage.keep(8,Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"",intIntegerType(),""),null);
			} catch(LinkageError error){
				linked=Linkage.keep(8,null,error);
			}
		}
		try {
			// The result is cast to Integer because intIntegerType returns Integer, and
			// invokeExact checks that exactly.
			return (Integer)((CallSite)linked.get()).getTarget().invokeExact(value);
		} catch(Throwable thrown){
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType intIntegerType(){
		return MethodType.methodType(Integer.class,new Class<?>[] {int.class});
	}

	private static void interruptThread(Object thread){
		Linkage linked=Linkage.cells.get(9);
		if(linked==null) {
			try {
				linked=Linkage.keep(9,Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"",objectVoidType(),""),null);
			} catch(LinkageError error){
				linked=Linkage.keep(9,null,error);
			}
		}
		try {
			((CallSite)linked.get()).getTarget().invokeExact(thread);
		} catch(Throwable thrown){
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType objectVoidType(){
		return MethodType.methodType(Void.TYPE,new Class<?>[] {Object.class});
	}

	private static Thread currentThread(){
		Linkage linked=Linkage.cells.get(10);
		if(linked==null) {
			try {
				linked=Linkage.keep(10,Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"",threadType(),""),null);
			} catch(LinkageError error){
				linked=Linkage.keep(10,null,error);
			}
		}
		try {
			return (Thread)((CallSite)linked.get()).getTarget().invokeExact();
		} catch(Throwable thrown){
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType threadType(){
		return MethodType.methodType(Thread.class,new Class<?>[] {});
	}

}

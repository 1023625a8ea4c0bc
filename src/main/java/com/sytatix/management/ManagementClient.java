/*
 * Command-line JMX client: init registers the options, and runApplication reads them and queries
 * the object names matching -agent. Depending on -type and -method, it then lists those names,
 * lists readable or writable attributes or operations, or reads, writes or invokes on each matched
 * name in sorted order. Subclasses supply the RemoteMBeanServer through which every remote call
 * goes. Remote failures are wrapped in ManagementCommunicationException or ManagementException,
 * while readAttribute, writeAttribute and invoke rethrow the target of MBeanException and
 * ReflectionException. getObjectString, getAgentMethodString and getArrayString build the printed
 * text and apply the null-replacement and date options.
 */
package com.sytatix.management;

import com.sytatix.util.CommandLine;
import com.sun.jdmk.comm.CommunicationException;
import com.sun.jdmk.comm.ConnectorAddress;
import com.sun.jdmk.comm.RemoteMBeanServer;

import java.lang.reflect.Array;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;

import javax.management.Attribute;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.ObjectName;
import javax.management.ReflectionException;

/**
 * Very simple JMX client for reading attributes and invoking operations
 * on JMX agents of remote JVM's
 * 
 */
public abstract class ManagementClient {
	/**
	 * Registers every option that runApplication and getObjectString read. Options given without a
	 * value name are flags tested with hasArgument; the others are read with getString.
	 * format.replacenull passes 'null' as its last argument, which its help text gives as the
	 * default.
	 */
	static void init() {
		CommandLine.addOption("detailedhelp", "print detailed help message and exit");
		CommandLine.addOption("agent", "domain>:<key=value[,key=value]", "agent query");
		CommandLine.addOption("type", "r|w|o", "read|write|operation");
		CommandLine.addOption("method", "name", "name of attribute or operation");
		CommandLine.addOption("signature", "classname[,classname]", "comma separated list of classnames");
		CommandLine.addOption("param", "value[,value]", "comma separated list of values");
		CommandLine.addOption("skipfailures", "flag for skipping failures");
		CommandLine.addOption("format.hideagent", "flag for hiding the agent name");
		CommandLine.addOption("format.hidemethod", "flag for hiding the method name");
		CommandLine.addOption("format.hidenewline", "flag for hiding the newline after an array");
		CommandLine.addOption("format.replacenull", "string", "string that is printed if value is NULL\ndefault is 'null'", "null");
		CommandLine.addOption("format.date", "format", "format according to java.text.SimpleDateFormat");
		CommandLine.addOption("format.date.timezone", "timezone id", "format according to java.util.TimeZone");
		CommandLine.addOption("format.date.millis", "flag for formatting date into millis since\n01/01/1970");
	}
	
	/**
	 * Exits after detailed help. Otherwise it reads the formatting flags once, queries the agents
	 * and dispatches on -type and -method. An exception that escapes is printed, and the finally
	 * block disconnects the server whenever the try block was entered.
	 */
	static void runApplication(ManagementClient managementClient) {
		
		if (CommandLine.hasArgument("detailedhelp")) {
			// The general option list is printed as well, except when help or showhelp was also
			// given.
			if (
				CommandLine.hasArgument("help") == false && 
				CommandLine.hasArgument("showhelp") == false
			)
				CommandLine.printHelp();
			printDetailedHelp();
			// This exit comes before the try block, so the finally disconnect does not run on this
			// path.
			System.exit(0);
		}
		
		try {
			
			String replaceNull = CommandLine.getString("format.replacenull");
			// The show flags are the negation of the hide options, so printing the agent, the
			// method and the separating newlines is on unless hidden.
			boolean showAgent = CommandLine.hasArgument("format.hideagent") == false;
			boolean showMethod = CommandLine.hasArgument("format.hidemethod") == false;
			boolean showNewLine = CommandLine.hasArgument("format.hidenewline") == false;
			boolean skipFailures = CommandLine.hasArgument("skipfailures");
			
			{
				// query the agents
				String agents[] = managementClient.getNames(CommandLine.getString("agent"));
				// Sorting fixes the output order, and each per-agent loop below visits agents in
				// this order.
				Arrays.sort(agents);
				
				// Without -type only the agent names are listed, one per line, and -method is
				// ignored.
				if (CommandLine.hasArgument("type")) {
					// check if the operation name was set
					String method = CommandLine.getString("method");
					// With no -method, each agent prints its name on one line followed by one line
					// per entry, e.g. "D:name=a" then "Count int". With format.hideagent the
					// header prefix is empty.
					if (method == null) {
						// The type letter is compared case-insensitively; a letter other than r, w
						// or o prints nothing for any agent.
						if (CommandLine.getString("type").equalsIgnoreCase("r")) {
							// list the read names
							for (int i = 0; i < agents.length; ++i) {
								String readableAttributes[] = managementClient.getReadableAttributes(agents[i]);
								Arrays.sort(readableAttributes);
								System.out.println(
									getObjectString(
										showAgent ? agents[i] : null, 
										null, 
										replaceNull,
										true,
										readableAttributes
									)
								);
								// A blank line separates agent blocks. For an empty list
								// getObjectString prints just "agent " with no newline after the
								// name, and no blank line follows.
								if (readableAttributes.length > 0 && showNewLine) 
									System.out.println();
							}
						} 
						else if (CommandLine.getString("type").equalsIgnoreCase("w")) {// list the write names
							for (int i = 0; i < agents.length; ++i) {
								String writableAttributes[] = managementClient.getWritableAttributes(agents[i]);
								Arrays.sort(writableAttributes);
								System.out.println(
									getObjectString(
										showAgent ? agents[i] : null, 
										null, 
										replaceNull,
										true,
										writableAttributes
									)
								);
								if (writableAttributes.length > 0 && showNewLine) 
									System.out.println();
							}
						}
						else if (CommandLine.getString("type").equalsIgnoreCase("o")) {
							// list the operations
							for (int i = 0; i < agents.length; ++i) {
								// Each operation entry is its name followed by its comma-joined
								// parameter types, as built by getOperations.
								String operations[] = managementClient.getOperations(agents[i]);
								Arrays.sort(operations);
								System.out.println(
									getObjectString(
										showAgent ? agents[i] : null, 
										null, 
										replaceNull,
										true,
										operations
									)
								);
								if (operations.length > 0 && showNewLine) 
									System.out.println();
							}
						}
					} else {
						// a method name was set
						if (CommandLine.getString("type").equalsIgnoreCase("r")) {
							// read the cross section of all agents
							for (int i = 0; i < agents.length; ++i) {
								// Each agent has its own try so that with -skipfailures the loop
								// moves on to the next agent. Without it the exception reaches the
								// outer catch, which prints it and leaves the remaining agents
								// unvisited.
								try {
									Object value = managementClient.readAttribute(agents[i], method);
									System.out.println(
										getObjectString(
											showAgent ? agents[i] : null, 
											showMethod ? method : null, 
											replaceNull, 
											showNewLine,
											value
										)
									);
									// A blank line follows only non-empty arrays, primitive arrays
									// included, matching the header line getObjectString puts
									// before array elements.
									if (value != null && value.getClass().isArray() && Array.getLength(value) != 0 && showNewLine)
										System.out.println();
								} catch (Exception e) {
									if (skipFailures == false)
										throw e;
								}
							}
						}
						else if (CommandLine.getString("type").equalsIgnoreCase("w")) {
							// write to all writable agents
							for (int i = 0; i < agents.length; ++i) {
								try {
									// Every agent gets the same -param text, but it is converted
									// per agent using that agent's declared attribute type from
									// getType. So "5" becomes an Integer for an int attribute and
									// a Long for a long one. Without -param, instance returns null
									// and null is written.
									String param = CommandLine.getString("param");
									managementClient.writeAttribute(
										agents[i], 
										method, 
										instance(param, managementClient.getType(agents[i], method))
									);
								} catch (Exception e) {
									if (skipFailures == false)
										throw e;
								}
							}
						}
						else if (CommandLine.getString("type").equalsIgnoreCase("o")) {
							// invoke the cross section of all agents
							for (int i = 0; i < agents.length; ++i) {
								try {
									String signatureString = CommandLine.getString("signature");
									String signature[] = null;
									if (signatureString != null) {
										// StringTokenizer drops empty tokens, so "a,,b" yields two
										// class names, not three.
										StringTokenizer tokenizer = new StringTokenizer(signatureString, ",");
										signature = new String[tokenizer.countTokens()];
										for (int j = 0; j < signature.length; ++j)
											signature[j] = tokenizer.nextToken();
									}
									// With no -signature or no -param, empty arrays are passed
									// rather than null, which is the form for a no-argument
									// operation.
									if (signature == null) signature = new String[0];
									String paramString = CommandLine.getString("param");
									Object[] param = null;
									if (paramString != null) {
										StringTokenizer tokenizer = new StringTokenizer(paramString, ",");
										param = new Object[tokenizer.countTokens()];
										for (int j = 0; j < param.length; ++j)
											param[j] = instance(tokenizer.nextToken(), signature[j]);
									}
									if (param == null) param = new Object[0];
									// The return value is printed with the same layout as a read
									// attribute.
									Object value = managementClient.invoke(agents[i], method, param, signature);			
									System.out.println(
										getObjectString(
											showAgent ? agents[i] : null, 
											showMethod ? method : null, 
											replaceNull,
											showNewLine,
											value
										)
									);
									if (value != null && value.getClass().isArray() && Array.getLength(value) != 0 && showNewLine)
										System.out.println();
								} catch (Exception e) {
									if (skipFailures == false)
										throw e;
								}
							}						
						}
					}
				} else {
					// list the agents instead
					System.out.println(
						getArrayString(
							null,
							null,
							agents
						)
					);				 
				}
					
			}
			
		} catch (Exception e) {
			// Prints the first failure that escaped. For ManagementException and its subclass, the
			// root cause follows only when their debug flag is set.
			e.printStackTrace();
		} finally {
			// Releases the remote connection on both normal and failing runs once the try block
			// was entered.
			managementClient.getRemoteMBeanServer().disconnect();
		}
	}

	/**
	 * Supplies the connection used by every remote call in this class.
	 */
	protected abstract RemoteMBeanServer getRemoteMBeanServer();
	protected abstract ConnectorAddress getConnectorAddress();

	/**
	 * Scans the agent's MBeanInfo attributes for one named method and returns its declared type
	 * name, e.g. "int" or "java.lang.String". It returns null when no attribute has that name.
	 */
	public String getType(String agent, String method) 
		throws ManagementCommunicationException, ManagementException {
		try {
			MBeanAttributeInfo attributes[] = getRemoteMBeanServer().getMBeanInfo(new ObjectName(agent)).getAttributes();
			String type = null;
			for (int j = 0; j < attributes.length; ++j)
				if (attributes[j].getName().equals(method))
					type = attributes[j].getType();
			return type;
		} catch (CommunicationException e) {
			// The CommunicationException's target becomes the root, so the underlying transport
			// error is what gets reported.
			ManagementCommunicationException t = new ManagementCommunicationException();
			t.setRoot(e.getTargetException());
			throw t;
		} catch (Exception e) {
			// Any other failure, such as a malformed object name or an unknown MBean, is wrapped
			// with the original as root.
			ManagementException t = new ManagementException();
			t.setRoot(e);
			throw t;
		}			
	}
	
	/**
	 * A null pattern is passed to queryNames as null, which in JMX matches every registered name.
	 * The names come back in canonical form with properties sorted by key, e.g. "D:type=p,name=a"
	 * becomes "D:name=a,type=p".
	 */
	public String[] getNames(String name) 
		throws ManagementCommunicationException, ManagementException {
		try {
			Set objectNames = getRemoteMBeanServer().queryNames(name == null ? null : new ObjectName(name), null);
			String[] names = new String[objectNames.size()];
			Iterator iterator = objectNames.iterator();
			int i = 0;
			while (iterator.hasNext())
				names[i++] = ((ObjectName) iterator.next()).getCanonicalName();
			return names;
		} catch (CommunicationException e) {
			ManagementCommunicationException t = new ManagementCommunicationException();
			t.setRoot(e.getTargetException());
			throw t;
		} catch (Exception e) {
			ManagementException t = new ManagementException();
			t.setRoot(e);
			throw t;
		}
	}

	/**
	 * Returns "name type" for each readable attribute, e.g. "Count int", in MBeanInfo order; the
	 * caller sorts them.
	 */
	public String[] getReadableAttributes(String name) 
		throws ManagementCommunicationException, ManagementException {
		try {
			MBeanAttributeInfo[] attributes = 
				getRemoteMBeanServer().getMBeanInfo(new ObjectName(name)).getAttributes();
			ArrayList lines = new ArrayList();
			for (int i = 0; i < attributes.length; ++i) {
				if (attributes[i].isReadable()) {
					lines.add(attributes[i].getName() + " " + attributes[i].getType());
				}
			}
			return (String[]) lines.toArray(new String[lines.size()]);
		} catch (CommunicationException e) {
			ManagementCommunicationException t = new ManagementCommunicationException();
			t.setRoot(e.getTargetException());
			throw t;
		} catch (Exception e) {
			ManagementException t = new ManagementException();
			t.setRoot(e);
			throw t;
		}
	}
	
	/**
	 * Same as getReadableAttributes, but it keeps the attributes flagged writable.
	 */
	public String[] getWritableAttributes(String name) 
		throws ManagementCommunicationException, ManagementException {
		try {
			MBeanAttributeInfo[] attributes = 
				getRemoteMBeanServer().getMBeanInfo(new ObjectName(name)).getAttributes();
			ArrayList lines = new ArrayList();
			for (int i = 0; i < attributes.length; ++i) {
				if (attributes[i].isWritable()) {
					lines.add(attributes[i].getName() + " " + attributes[i].getType());
				}
			}
			return (String[]) lines.toArray(new String[lines.size()]);
		} catch (CommunicationException e) {
			ManagementCommunicationException t = new ManagementCommunicationException();
			t.setRoot(e.getTargetException());
			throw t;
		} catch (Exception e) {
			ManagementException t = new ManagementException();
			t.setRoot(e);
			throw t;
		}
	}	

	/**
	 * Each entry is the operation name, followed by a space and the comma-joined parameter types
	 * when there are any. Examples are "close" and "set java.lang.String,java.lang.String".
	 * Overloads give separate entries.
	 */
	public String[] getOperations(String name) 
		throws ManagementCommunicationException, ManagementException {
		try {
			MBeanOperationInfo[] operations = 
				getRemoteMBeanServer().getMBeanInfo(new ObjectName(name)).getOperations();
			String[] commands = new String[operations.length];
			for (int i = 0; i < operations.length; ++i) {
				StringBuffer command = new StringBuffer(operations[i].getName());
				MBeanParameterInfo signature[] = operations[i].getSignature();
				if (signature.length > 0) command.append(" ");
				for (int j = 0; j < signature.length; ++j) {
					command.append(signature[j].getType());
					if (j < signature.length - 1) command.append(",");
				}
				commands[i] = command.toString();
			}
			return commands;
		} catch (CommunicationException e) {
			ManagementCommunicationException t = new ManagementCommunicationException();
			t.setRoot(e.getTargetException());
			throw t;
		} catch (Exception e) {
			ManagementException t = new ManagementException();
			t.setRoot(e);
			throw t;
		}
	}	

	/**
	 * MBeanException and ReflectionException are unwrapped, so the caller sees the exception
	 * raised inside the MBean itself, hence the throws Exception clause. Failures such as an
	 * unknown attribute or instance are wrapped in ManagementException.
	 */
	public Object readAttribute(String name, String attribute) 
		throws ManagementCommunicationException, ManagementException, Exception {
		try {
			return 
				getRemoteMBeanServer().getAttribute(
					new ObjectName(name), attribute);
		} catch (MBeanException e) {
			throw e.getTargetException();
		} catch (ReflectionException e) {
			throw e.getTargetException();
		} catch (CommunicationException e) {
			ManagementCommunicationException t = new ManagementCommunicationException();
			t.setRoot(e.getTargetException());
			throw t;
		} catch (Exception e) {
			ManagementException t = new ManagementException();
			t.setRoot(e);
			throw t;
		}
	}
	
	/**
	 * attributeValue is sent as given, so it must already match the attribute's type;
	 * runApplication builds it with instance and getType. Exceptions are unwrapped and wrapped as
	 * in readAttribute.
	 */
	public void writeAttribute(
			String name, 
			String attributeName, 
			Object attributeValue) throws Exception {
		try {
			getRemoteMBeanServer().setAttribute(
					new ObjectName(name),
					new Attribute(
							attributeName,
							attributeValue
					)
				);
		} catch (MBeanException e) {
			throw e.getTargetException();
		} catch (ReflectionException e) {
			throw e.getTargetException();
		} catch (CommunicationException e) {
			ManagementCommunicationException t = new ManagementCommunicationException();
			t.setRoot(e.getTargetException());
			throw t;
		} catch (Exception e) {
			ManagementException t = new ManagementException();
			t.setRoot(e);
			throw t;
		}
	}
	
	/**
	 * params and signature must line up by position and have equal length; runApplication passes
	 * empty arrays for a no-argument call.
	 */
	public Object invoke(
			String name, 
			String operationName,
			Object params[],
			String signature[]) throws ManagementCommunicationException, ManagementException, Exception {
		try {
			return getRemoteMBeanServer().invoke(
					new ObjectName(name),
					operationName,
					params,
					signature
				);
		} catch (MBeanException e) {
			throw e.getTargetException();
		} catch (ReflectionException e) {
			throw e.getTargetException();
		} catch (CommunicationException e) {
			ManagementCommunicationException t = new ManagementCommunicationException();
			t.setRoot(e.getTargetException());
			throw t;
		} catch (Exception e) {
			ManagementException t = new ManagementException();
			t.setRoot(e);
			throw t;
		}
	}	
	
	
	/**
	 * Turns a value into output text. Null becomes replaceNull, and a Date becomes millis or a
	 * formatted string per the options. Arrays become a header from getAgentMethodString followed
	 * by one element per line; anything else becomes the header prefix plus toString.
	 */
	private static String getObjectString(
		String agent,
		String method,
		String replaceNull,
		boolean showNewLine,
		Object object) {
			
		// The replacement string is then printed as an ordinary scalar, e.g. "null" by default.
		if (object == null) object = replaceNull;
		if (object instanceof Date) {
			// format.date.millis takes precedence over format.date; a Date with neither option is
			// printed through its own toString.
			if (CommandLine.hasArgument("format.date.millis")) {
				object = new Long(((Date) object).getTime());
			} 
			else if (CommandLine.hasArgument("format.date")) {
				SimpleDateFormat dateFormat = new SimpleDateFormat(CommandLine.getString("format.date"));
				if (CommandLine.hasArgument("format.date.timezone")) {
					dateFormat.setTimeZone(
						TimeZone.getTimeZone(CommandLine.getString("format.date.timezone"))
					);
				}
				object = dateFormat.format((Date) object);
			}
		}
		// This conversion is needed because the cast to Object[] below works only on reference
		// arrays; an int[] {1, 2} becomes an Object[] holding Integer 1 and Integer 2.
		if (object != null && object.getClass().isArray() && !(object instanceof Object[])) {
			// A primitive array, such as long[], is boxed element by element.
			Object[] objects = new Object[Array.getLength(object)];
			for (int i = 0; i < objects.length; i++) objects[i] = Array.get(object, i);
			object = objects;
		}
		// The header ends in a newline only for a non-empty array, so an empty array prints just
		// the header.
		if (object != null && object.getClass().isArray()) {
			StringBuffer buffer = new StringBuffer(
				getAgentMethodString(agent, method, ((Object[]) object).length > 0)
			);
			buffer.append(
				getArrayString(
					null,
					null,
					(Object[]) object
				)
			);
			return buffer.toString();
		} else {
			StringBuffer buffer = new StringBuffer(
				getAgentMethodString(agent, method, false)
			);
			if (object != null)
				buffer.append(object.toString());  
			return buffer.toString();
		}
		
	}
	/**
	 * Builds the prefix for a line. With agent "D:n=a", method "Count" and newLine false it gives
	 * "D:n=a Count ". A method alone gives "Count " and both null give an empty string.
	 */
	private static String getAgentMethodString(
			String agent,
			String method,
			boolean newLine) {
		StringBuffer buffer = new StringBuffer();
		if (agent != null) {
			buffer.append(agent);
			if (method != null) {
				buffer.append(" " + method);
			}
			buffer.append(newLine ? "\n" : " ");
		} else if (method != null) {
			buffer.append(method);
			buffer.append(newLine ? "\n" : " ");
		} 
		return buffer.toString();
	}
	/**
	 * Joins the elements with newlines and no trailing newline, each prefixed by
	 * getAgentMethodString without a newline. Null elements print as "null".
	 */
	private static String getArrayString(
			String agent,
			String method,
			Object object[]) {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < object.length; ++i) {
			buffer.append(getAgentMethodString(agent, method, false));
			buffer.append(object[i]);
			if (i < object.length - 1) { 
				buffer.append("\n");
			}
		}
		return buffer.toString();
	}

	/**
	 * Null text yields null. Primitive type names such as "int" map to the wrapper parsed from the
	 * text, and char takes the first character, so empty text throws. Any other name is loaded and
	 * its public String constructor is called, e.g. "java.lang.Integer" with "7". Parse and
	 * reflection failures propagate to the caller.
	 */
	private static Object instance(String valueString, String className) 
			throws Exception {
			if (valueString == null) return null;
			if (className.equals(short.class.getName())) {
				return new Short(valueString);
			} else if (className.equals(long.class.getName())) {
				return new Long(valueString);
			} else if (className.equals(float.class.getName())) {
				return new Float(valueString);
			} else if (className.equals(double.class.getName())) {
				return new Double(valueString);
			} else if (className.equals(char.class.getName())) {
				return new Character(valueString.charAt(0));
			} else if (className.equals(boolean.class.getName())) {
				return new Boolean(valueString);
			} else if (className.equals(int.class.getName())) {
				return new Integer(valueString);
			} else {
				return Class.forName(className).getConstructor(
					new Class[]{ String.class }
				).newInstance(new Object[]{
					valueString
				});
			}
		}
	/**
	 * Prints fixed usage text with examples of the agent pattern syntax, the listing output
	 * format, and how -signature and -param combine.
	 */
	private static void printDetailedHelp() {
		StringBuffer h = new StringBuffer(
			"detailed help:\n" +
			"    -agent\n" +
			
			"        The agent option is used to select one ore more JMX agents.\n" +
			"        A JMX agent exposes attributes and operations. Attributes can\n" +
			"        be readable and/or writable.\n" +
			"        The JMX agent name consists of a domain and at least one key/value pair.\n" +
			"        The key/value pairs are separated from the domain by a ':' character.\n" + 
			"        A ',' character is used for separating the key/value pairs.\n" +
			"        Replace the domain and/or a key/value pair by an asterisk '*' character\n" + 
			"        to apply a filter.\n" + 
			"        \n" +
			"        Example for selecting all providers in the AlertServer domain:\n" +
			"        \n" +
			"        -agent AlertServer:type=provider,*\n" +
			"        \n" +
			"        results in:\n" +
			"        \n" +
			"        AlertServer:name=ping,type=provider\n" + 
			"        AlertServer:name=ticker.delayed.spc,type=provider\n" + 
			"        AlertServer:name=ticker.realtime.rtr,type=provider\n" +
			"        ...\n" +
			"        \n" +
			
			"    -type\n" + 
			"        The type option selects whether to read/write attributes or invoke\n" +
			"        operations on the JMX agent.\n" +
			"        If the method option is not set, a list of exposed attributes/operations\n" +
			"        is listed.\n" +
			"        \n" +
			"        Example for selecting all providers in the AlertServer domain:\n" +
			"        \n" +
			"        -agent AlertServer:type=provider,name=ping -type o\n" +
			"        \n" +
			"        results in:\n" +
			"        \n" +
			"        AlertServer:name=ping,type=provider close\n" +
			"        AlertServer:name=ping,type=provider removeContextDataSourceMapping java.lang.String,java.lang.String\n" +
			"        AlertServer:name=ping,type=provider setContextPropertiesMapping java.lang.String,java.lang.String\n" +
			"        ...\n" +
			"        \n" +
			"        The first token is the JMX agent name,\n" +
			"        the second token is the attribute/operation name,\n" +
			"        the last token is the attributes class name, or operation's signature.\n" +
			"        A signature is a comma separated list of an operation's paramter class names.\n" + 
			"        \n" +
			"    -method\n" +
			"        The method option is simply the name of the attribute or operation to\n" +
			"        be read, written or invoked.\n" +
			"        All the selected agents are being consulted\n" +
			"        \n" +
			"        Note that the type flag must be set.\n" +
			"        \n" +			
			"    -signature\n" + 
			"        The signature option is only required for operations that take arguments.\n" +
			"        There can be operations with the equal method names. The signature is used to\n" +
			"        distinguishe these operations.\n" +
			"        \n" +
			"    -param\n" +
			"       The param option is required for writable attributes and operations that take\n" + 
			"       arguments.       \n" +
			"       Example for setting a context property for all providers (opertation):\n" +
			"       \n" +
			"       -agent AlertServer:type=provider,* -type o -method setContextPropertiesMapping\n" + 
			"           -signature java.lang.String,java.lang.String -param exampleKey,exampleValue\n"
		);
		System.out.println(h.toString());
	}
}

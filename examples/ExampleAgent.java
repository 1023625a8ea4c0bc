import com.sytatix.log.Log;
import com.sytatix.management.ManagebleLogHandler;
import com.sytatix.management.ManagebleLogHandlerMBean;
import com.sytatix.management.ManagebleRuntime;
import com.sytatix.management.ManagebleRuntimeMBean;
import com.sytatix.management.ManagementFactory;
import com.sytatix.management.ManagementHelper;

/**
 * The host's part of an agent: registers the runtime and log MBeans, attaches the RMI connector
 * and the HTML adaptor, logs a little, then runs until it is stopped.
 * Usage: java -cp target/sytatix-1.3.jar examples/ExampleAgent.java rmiPort htmlPort user password
 */
public class ExampleAgent
{
	public static void main(String[] args) throws Exception
	{
		Class.forName("com.sytatix.log.handler.StdOutLogHandler");
		ManagementFactory.init("Example");
		ManagementHelper.registerMBean("Example:type=runtime", new ManagebleRuntime(),
				ManagebleRuntimeMBean.class);
		ManagementHelper.registerMBean("Example:type=log", new ManagebleLogHandler(
				Log.SEVERITY_DEBUG, 1000), ManagebleLogHandlerMBean.class);
		ManagementFactory.attachCommunicator(ManagementFactory.createRmiConnector(Integer
				.parseInt(args[0])));
		ManagementFactory.attachCommunicator(ManagementFactory.createHtmlAdaptor(args[2], args[3],
				Integer.parseInt(args[1])));

		Log log = Log.instance(ExampleAgent.class);
		log.log("agent started", Log.SEVERITY_INFO);
		log.log("example failure", new IllegalStateException("example"), Log.SEVERITY_WARNING);
		Thread.sleep(Long.MAX_VALUE);
	}
}

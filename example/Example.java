/*
 * Logs one message at each of three levels through the message-only, object-tagged and
 * exception-tagged forms of saveLog.
 */
import br.com.garnotra.log.ETipoMessage;
import br.com.garnotra.log.Log;

public class Example {
	public static void main(String[] args) {
		Log.saveLog("Example started", ETipoMessage.INFO);
		Log.saveLog(new Example(), "disk almost full", ETipoMessage.WARN);
		Log.saveLog(new Example(), new IllegalStateException("could not save"), ETipoMessage.ERROR);
	}
}

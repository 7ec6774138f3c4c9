/*
 * The static initializer runs once, when the class is first used. It creates ./Log, loads
 * ./conf/log4j.properties, and rewrites the emailOut appender's Subject with the host name and the
 * first network interface not named "lo" plus its address. It then configures log4j and caches the
 * "log" logger. All saveLog overloads end in the two-argument one, which writes on a new thread
 * after setting the shared logger's level to the message type.
 */
package br.com.garnotra.log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class Log {
	private static Logger log;

	static {
		criarDiretorio("Log", false);
		Properties props = new Properties();
		File file = new File("./conf/log4j.properties");
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			props.load(fis);

			List<String> placasRede = getListaPlacaRedeName();
			// The list is null when enumerating interfaces failed and empty when only "lo" exists.
			// In both cases the Subject from the file is kept.
			if (placasRede != null && !placasRede.isEmpty()) {
				props.setProperty("log4j.appender.emailOut.Subject", "[HostName = " + getHostName() + "] [PlacaRede -> " + placasRede.get(0) + " = " + getIpPlacaRede(placasRede.get(0)) + "]");
			}
		} catch (IOException ex) {
			ex.printStackTrace();
			System.out.println(ex.getMessage());
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException ex) {
				}
			}
		}
		// This runs even after an IOException, so log4j is configured with whatever props holds,
		// possibly nothing.
		PropertyConfigurator.configure(props);
		log = Logger.getLogger("log");
	}

	/**
	 * Cria o diretório "./nomeDiretorio". Com isOverwrite, o mkdir é chamado mesmo que o diretório já exista.
	 */
	private static void criarDiretorio(String nomeDiretorio, boolean isOverwrite) {
		try {
			File pasta = new File("./" + nomeDiretorio);
			if (isOverwrite) {
				pasta.mkdir();
			} else {
				if (!pasta.exists()) {
					pasta.mkdir();
				}
			}
		} catch (Exception e) {
		}
	}

	private static List<String> getListaPlacaRedeName() {
		try {
			List<String> retorno = new ArrayList<String>();
			NetworkInterface ni = null;

			for (Enumeration<NetworkInterface> enumeration = NetworkInterface.getNetworkInterfaces(); enumeration.hasMoreElements();) {
				try {
					ni = enumeration.nextElement();
					// Only the exact name "lo" is skipped. The kept names follow the platform's
					// enumeration order, which decides what get(0) picks.
					if (!ni.getName().equals("lo")) { // Caso não seja placa de loopback
						retorno.add(ni.getName());
					}
				} catch (ClassCastException exception) {
					exception.printStackTrace();
				}
			}
			return retorno;
		} catch (SocketException se) {
			System.out.println(se.getMessage());
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
		// Returning null here tells the caller that enumeration failed, as opposed to an empty
		// list.
		return null;
	}

	private static String getIpPlacaRede(String nomePlaca) {
		try {
			NetworkInterface ni = NetworkInterface.getByName(nomePlaca); // Obtendo o objeto associado à placa de rede informada
			InetAddress enderecoRede = null;

			// Fica com o último endereço de IP da placa de rede informada.
			for (Enumeration<InetAddress> e = ni.getInetAddresses(); e.hasMoreElements();) {
				enderecoRede = e.nextElement();
			}
			// If getByName returns null or the interface has no addresses, the
			// NullPointerException is caught below and null is returned.
			return enderecoRede.getHostAddress();
		} catch (ClassCastException cce) {
		} catch (SocketException se) {
		} catch (Exception e) {
		}
		return null;
	}

	private static String getHostName() {
		try {
			InetAddress localMachine = InetAddress.getLocalHost();
			return localMachine.getHostName();
		} catch (Exception e) {
			// Any failure of the local host lookup yields null instead of an exception.
			return null;
		}
	}

	/**
	 * Each call starts a new thread, and the lock only covers starting it. Messages can therefore
	 * be written out of call order.
	 */
	public synchronized static void saveLog(final String message, final ETipoMessage tipoMensagem) {
		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				try {
					// One lock for every call, so another thread cannot change the level between setLevel and the write.
					synchronized (log) {
						// A null type matches no branch, so nothing is logged.
						if (tipoMensagem == ETipoMessage.ERROR) {
							// The logger's level becomes the message's own level, so the logger
							// never filters the message. The level stays set for later writers.
							log.setLevel(Level.ERROR);
							log.error(message);
						} else if (tipoMensagem == ETipoMessage.INFO) {
							log.setLevel(Level.INFO);
							log.info(message);
						} else if (tipoMensagem == ETipoMessage.WARN) {
							log.setLevel(Level.WARN);
							log.warn(message);
						} else if (tipoMensagem == ETipoMessage.DEBUG) {
							log.setLevel(Level.DEBUG);
							log.debug(message);
						}
					}
				} catch (Exception e) {
					System.err.println("Ocorreu uma exce\u00ef\u00bf\u00bd\u00ef\u00bf\u00bdo gen\u00ef\u00bf\u00bdrica");
					e.printStackTrace();
				}
			}
		};

		Thread thread = new Thread(runnable);
		thread.start();
	}

	public synchronized static void saveLog(final Object classe, final String mensagem, final ETipoMessage tipoMensagem) {
		// The prefix is the runtime class name of the object passed. For example, passing a String
		// and "hi" gives "java.lang.String hi".
		String novaMensagem = (classe != null ? classe.getClass().getName() + " " : "") + mensagem;
		Log.saveLog(novaMensagem, tipoMensagem);
	}

	public synchronized static void saveLog(Object classe, Exception exception, ETipoMessage tipoMensagem) {
		// Only getMessage() is logged, with no stack trace. The exception must be non-null, and a
		// null message logs as "null".
		String novaMensagem = (classe != null ? classe.getClass().getName() + " " : "") + exception.getMessage();
		Log.saveLog(novaMensagem, tipoMensagem);
	}
}

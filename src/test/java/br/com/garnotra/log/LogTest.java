/*
 * Tests that Log.saveLog appends lines of the form "LEVEL [class] message" to ./Log/log.log, and
 * that an ERROR is also sent by SMTP email. Before each test, inicio records the file's length, so
 * esperarLinhas checks only bytes written after that point. The id is placed in every message so
 * that lines left from earlier runs cannot satisfy a check.
 */
package br.com.garnotra.log;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.mail.internet.MimeMessage;

import org.junit.Before;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

public class LogTest {
	private final String id = Long.toString(System.nanoTime());
	private long inicio;

	@Before
	public void marcarInicio() {
		// A missing file gives length 0, so the whole file then counts as new.
		inicio = new File("./Log/log.log").length();
	}

	/** Waits until every expected line stands in what ./Log/log.log got since the test began. */
	private void esperarLinhas(List<String> esperadas) throws Exception {
		// Each found line is removed from the set, so duplicate expected lines collapse into one
		// entry.
		Set<String> faltam = new HashSet<String>(esperadas);
		// Polls every 100 ms for up to 30 seconds instead of expecting the lines to be present as
		// soon as saveLog returns.
		long prazo = System.currentTimeMillis() + 30000;
		while (!faltam.isEmpty() && System.currentTimeMillis() < prazo) {
			Thread.sleep(100);
			RandomAccessFile arquivo = new RandomAccessFile("./Log/log.log", "r");
			// Reads only what was appended after inicio. The int cast limits this to about 2 GB.
			byte[] novos = new byte[(int) (arquivo.length() - inicio)];
			arquivo.seek(inicio);
			arquivo.readFully(novos);
			arquivo.close();
			// A line must match exactly, so a trailing "\r" would leave it counted as missing.
			faltam.removeAll(Arrays.asList(new String(novos, "UTF-8").split("\n")));
		}
		assertTrue("missing: " + faltam.size() + ", e.g. " + (faltam.isEmpty() ? "" : faltam.iterator().next()), faltam.isEmpty());
	}

	@Test
	public void cadaTipoChegaAoArquivoComSeuNivel() throws Exception {
		ETipoMessage[] tipos = { ETipoMessage.DEBUG, ETipoMessage.INFO, ETipoMessage.WARN };
		List<String> esperadas = new ArrayList<String>();
		for (int i = 0; i < 3000; i++) {
			// i % 3 cycles through DEBUG, INFO and WARN; for example, i = 4 gives INFO.
			ETipoMessage tipo = tipos[i % tipos.length];
			Log.saveLog("race-" + id + "-" + i, tipo);
			esperadas.add(tipo + " race-" + id + "-" + i);
		}
		esperarLinhas(esperadas);
	}

	@Test
	public void classeEExcecaoFormamAMensagem() throws Exception {
		Log.saveLog(this, "classe-" + id, ETipoMessage.INFO);
		// With a null owner, no class name is expected between the level and the message.
		Log.saveLog(null, "sem-classe-" + id, ETipoMessage.WARN);
		Log.saveLog(this, new IllegalStateException("excecao-" + id), ETipoMessage.DEBUG);
		// An exception with no message is expected to log as the text "null".
		Log.saveLog(this, new Exception(), ETipoMessage.INFO);
		esperarLinhas(Arrays.asList("INFO br.com.garnotra.log.LogTest classe-" + id, "WARN sem-classe-" + id,
				"DEBUG br.com.garnotra.log.LogTest excecao-" + id, "INFO br.com.garnotra.log.LogTest null"));
	}

	@Test
	public void erroSeguePorEmailComHostNoAssunto() throws Exception {
		Properties conf = new Properties();
		FileInputStream fis = new FileInputStream("./conf/log4j.properties");
		conf.load(fis);
		fis.close();
		// The port comes from the same configuration the email appender reads, so GreenMail
		// listens where mail is sent.
		int porta = Integer.parseInt(conf.getProperty("log4j.appender.emailOut.SMTPPort"));
		GreenMail greenMail = new GreenMail(new ServerSetup(porta, "localhost", ServerSetup.PROTOCOL_SMTP));
		greenMail.start();
		try {
			Log.saveLog("email-" + id, ETipoMessage.ERROR);
			assertTrue(greenMail.waitForIncomingEmail(30000, 1));
			MimeMessage email = greenMail.getReceivedMessages()[0];
			// Only the prefix is checked: the host name, then the start of the network-card part.
			String assunto = "[HostName = " + InetAddress.getLocalHost().getHostName() + "] [PlacaRede -> ";
			assertTrue(email.getSubject(), email.getSubject().startsWith(assunto));
			assertTrue(GreenMailUtil.getBody(email).contains("ERROR email-" + id));
		} finally {
			// Stopping in finally frees the port even when an assertion fails.
			greenMail.stop();
		}
	}
}

/*
 * BANCO is one static list shared by every instance. lerXML reads at most one InfoRemessa from the
 * folder's InfoRemessa.xml as ISO-8859-1, printing and skipping parse failures, and ignores its
 * other arguments.
 */
package br.gov.to.tce.repository;

import br.gov.to.tce.model.InfoRemessa;
import br.gov.to.tce.model.Mensagem;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.StaxDriver;

import java.io.File;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the core library's repository: an in-memory store of the remessas loaded in this
 * run. The engine's key rules are not rebuilt, so validateKeyAfterInsertJson adds no message.
 */
public class InfoRemessaRepository {

	public static final List<InfoRemessa> BANCO = new CopyOnWriteArrayList<>();

	public List<Mensagem> listaErros = new ArrayList<>();

	public InfoRemessaRepository() {
	}

	public InfoRemessaRepository(boolean conectar) {
	}

	public List<InfoRemessa> list() {
		return new ArrayList<>(BANCO);
	}

	public List<InfoRemessa> list(String query) {
		return list();
	}

	public List<InfoRemessa> lerXML(String pasta, InfoRemessa tipo, Object filtro, boolean validar, boolean aviso) {
		List<InfoRemessa> lista = new ArrayList<>();
		File arquivo = new File(pasta, "InfoRemessa.xml");
		if (!arquivo.exists()) {
			return lista;
		}
		XStream xstream = new XStream(new StaxDriver());
		xstream.alias("InfoRemessa", InfoRemessa.class);
		xstream.allowTypes(new Class[] {InfoRemessa.class});
		try (Reader reader = new InputStreamReader(Files.newInputStream(arquivo.toPath()), StandardCharsets.ISO_8859_1);
				ObjectInputStream entrada = xstream.createObjectInputStream(reader)) {
			lista.add((InfoRemessa) entrada.readObject());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return lista;
	}

	public void validateKeyAfterInsertJson(InfoRemessa remessa, List<String> arquivos, String pacote) {
	}
}

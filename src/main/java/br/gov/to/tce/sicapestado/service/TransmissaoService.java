/*
 * Uploads one remessa file. It reads the whole file into memory, Base64-encodes it and posts the
 * text as plain text to a path built from the session's authentication.
 */
package br.gov.to.tce.sicapestado.service;

import br.gov.to.tce.sicapestado.application.ApplicationException;
import br.gov.to.tce.sicapestado.application.Session;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class TransmissaoService {

	/**
	 * Sends the encrypted zip at caminho, Base64-encoded, to the remessa of the session. Any
	 * answer other than 200 ends in ApplicationException.
	 */
	public void transmitirRemessa(String caminho) throws ApplicationException {
		Response response;
		try {
			String remessaBase64 = Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get(caminho)));
			Client client = ClientBuilder.newClient();
			WebTarget webTarget = client.target(Session.getUrl() + "upload/remessa");
			// The path segments come from the session: the unit id, the exercicio and the remessa
			// number, giving for example upload/remessa/11111111000111/2025/4 after the session
			// URL.
			webTarget = webTarget.path(Session.getAdmAutenticacao().getUnidadeGestora().getId())
					.path(String.valueOf(Session.getAdmAutenticacao().getExercicio()))
					.path(String.valueOf(Session.getAdmAutenticacao().getRemessa()));
			response = webTarget.request().post(Entity.entity(remessaBase64, MediaType.TEXT_PLAIN));
		} catch (Exception e) {
			e.printStackTrace();
			throw new ApplicationException("Não foi possível enviar a remessa. Verifique a sua conexão com a internet e tente novamente.");
		}
		// The status check sits outside the try, so its own exception is not replaced by the
		// connection message.
		if (response.getStatus() != 200) {
			throw new ApplicationException("O servidor não recebeu a remessa (status " + response.getStatus() + "). Por favor, tente novamente mais tarde.");
		}
	}
}

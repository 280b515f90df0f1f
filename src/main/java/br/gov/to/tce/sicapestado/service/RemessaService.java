/*
 * Downloads remessa data from the REST base in Session.getUrl(), mostly keyed by unidade gestora,
 * exercicio, remessa and the session's idSistema as path segments. Each fetch returns the body
 * only on a 200 answer; other statuses are printed and give null, or false for existeRemessa, and
 * exceptions are swallowed after their stack trace is printed. The no-argument getRelacional
 * derives the previous remessa from the session and delegates to the three-argument form.
 */
package br.gov.to.tce.sicapestado.service;

import br.gov.to.tce.sicapestado.application.Session;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class RemessaService {
    /**
     * Runs with fixed arguments; Session.getUrl() must already give a usable base for the request
     * to go out.
     */
    public static void main(String[] args) {
        getRemessaBase64("25053083000108", 2019, 1);
    }

    /**
     * Works out the remessa before the current one: for idSistema 29 and remessa 1 it is remessa
     * 12 of the prior year, e.g. (2019, 1) gives (2018, 12); otherwise it is remessa − 1 of the
     * same year, e.g. (2019, 5) gives (2019, 4), and remessa 1 of other systems gives 0. The
     * session is read outside any try, so a missing session throws to the caller.
     */
    public static String getRelacional() {
        if (Session.getAdmAutenticacao().getIdSistema() == 29 && Session.getAdmAutenticacao().getRemessa() == 1) {
            return getRelacional(Session.getAdmAutenticacao().getUnidadeGestora().getId(),
                    Session.getAdmAutenticacao().getExercicio() -1 , 12);
        } else {
            return getRelacional(Session.getAdmAutenticacao().getUnidadeGestora().getId(),
                    Session.getAdmAutenticacao().getExercicio(), Session.getAdmAutenticacao().getRemessa() - 1);
        }
    }

    /**
     * Path is unidade gestora id then idSistema, with no exercicio or remessa; the plain-text body
     * is returned unchanged.
     */
    public static String getRelacionalEstatico() {
        try {
            Client client = ClientBuilder.newClient();
            WebTarget webTarget = client.target(Session.getUrl() + "download/relacionalEstatico");

            webTarget = webTarget.path(Session.getAdmAutenticacao().getUnidadeGestora().getId()).path(Integer.toString(Session.getAdmAutenticacao().getIdSistema()));
            Invocation.Builder invocationBuilder = webTarget.request(MediaType.TEXT_PLAIN);
            Response response = invocationBuilder.get();

            if (response.getStatus() == 200) {
                return response.readEntity(String.class);
            } else if (response.getStatus() == 204) {
                System.out.println("Remessa nao encontrada.");
            } else if (response.getStatus() == 404) {
                System.out.println("Recurso nao disponivel ou nao encontrado");
            } else {
                System.out.println("Erro nao mapeado");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Segment order is unidade gestora, exercicio, remessa, then the session's idSistema; only
     * that last value comes from the session.
     */
    public static String getRelacional(String idUnidadeGestora, int exercicio, int remessa) {
        try {
            Client client = ClientBuilder.newClient();
            WebTarget webTarget = client.target(Session.getUrl() + "download/relacional");

            webTarget = webTarget.path(idUnidadeGestora).path(Integer.toString(exercicio)).path(Integer.toString(remessa))
                    .path(Integer.toString(Session.getAdmAutenticacao().getIdSistema()));
            Invocation.Builder invocationBuilder = webTarget.request(MediaType.TEXT_PLAIN);
            Response response = invocationBuilder.get();

            if (response.getStatus() == 200) {
                return response.readEntity(String.class);
            } else if (response.getStatus() == 204) {
                System.out.println("Remessa nao encontrada.");
            } else if (response.getStatus() == 404) {
                System.out.println("Recurso nao disponivel ou nao encontrado");
            } else {
                System.out.println("Erro nao mapeado");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Unlike getRelacional, no idSistema segment is added; the whole body is also printed before
     * it is returned.
     */
    public static String getRemessaBase64(String idUnidadeGestora, int exercicio, int remessa) {

        try {
            Client client = ClientBuilder.newClient();
            WebTarget webTarget = client.target(getUrlRemessa());

            webTarget = webTarget.path(idUnidadeGestora).path(Integer.toString(exercicio)).path(Integer.toString(remessa));
            Invocation.Builder invocationBuilder = webTarget.request(MediaType.TEXT_PLAIN);
            Response response = invocationBuilder.get();

            if (response.getStatus() == 200) {
                String remessaBase64 = response.readEntity(String.class);
                System.out.println(remessaBase64);
                return remessaBase64;
            } else if (response.getStatus() == 204) {
                System.out.println("Remessa nao encontrada.");
            } else if (response.getStatus() == 404) {
                System.out.println("Recurso nao disponivel ou nao encontrado");
            } else {
                System.out.println("Erro nao mapeado");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Uses the autenticacao2 endpoint and reads a JSON boolean; false covers absent remessas,
     * other statuses and any exception alike, so it cannot tell "not found" from a failed call.
     */
    public static boolean existeRemessa(String idUnidadeGestora, int exercicio, int remessa) {

        try {
            Client client = ClientBuilder.newClient();
            WebTarget webTarget = client.target(getUrlRemessaReanalise());

            webTarget = webTarget.path(idUnidadeGestora).path(Integer.toString(exercicio)).path(Integer.toString(remessa));
            Invocation.Builder invocationBuilder = webTarget.request(MediaType.APPLICATION_JSON);
            Response response = invocationBuilder.get();

            if (response.getStatus() == 200) {
                return response.readEntity(Boolean.class);
            } else if (response.getStatus() == 204) {
                System.out.println("Remessa não encontrada.");
            } else if (response.getStatus() == 404) {
                System.out.println("Recurso nao disponivel ou nao encontrado");
            } else {
                System.out.println("Erro nao mapeado");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Base for getRemessaBase64.
     */
    private static String getUrlRemessa() {
        return Session.getUrl() + "download/remessa";
    }

    /**
     * Base for existeRemessa, under the autenticacao2 path rather than download.
     */
    private static String getUrlRemessaReanalise() {
        return Session.getUrl() + "autenticacao2/remessa";
    }
}

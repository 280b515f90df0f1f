/*
 * Starts the JavaFX client: main may first decode a Base64 JSON argument into the session's
 * authentication, then launch calls start, which keeps the stage in a static field for other code
 * and opens the main screen.
 */
package br.gov.to.tce.sicapestado.main;

import br.gov.to.tce.model.adm.AdmAutenticacao;
import br.gov.to.tce.sicapestado.application.Session;
import br.gov.to.tce.sicapestado.controller.PrincipalController;

import com.google.gson.Gson;

import java.util.Base64;

import javafx.application.Application;
import javafx.stage.Stage;

public class Main extends Application {
	public static Stage primaryStage;

	@Override
	public void init() throws Exception {
		super.init();
	}

	@Override
	public void start(Stage primaryStage) throws Exception {
		Main.primaryStage = primaryStage;
		PrincipalController.abrirPrincipal();
	}

	public static void main(String[] args) {
		if (args.length > 0) {
			// The decoded bytes become text in the platform default charset, and invalid Base64
			// throws here, before launch is reached.
			String json = new String(Base64.getDecoder().decode(args[0]));
			Gson gson = new Gson();
			AdmAutenticacao auth = gson.fromJson(json, AdmAutenticacao.class);
			Session.setAdmAutenticacao(auth);
		}
		launch(args);
	}
}

/*
 * Opens the Informações view after a login with the contábil key, then checks the update notes and
 * the unit name it shows.
 */
package br.gov.to.tce.sicapestado;

import static org.junit.jupiter.api.Assertions.assertEquals;

import br.gov.to.tce.model.InformacaoAtualizacao;
import br.gov.to.tce.sicapestado.application.Session;
import br.gov.to.tce.sicapestado.main.Tela;
import br.gov.to.tce.sicapestado.service.InformacaoAtualizacaoService;

import java.time.LocalDateTime;
import java.util.List;
import java.util.stream.Collectors;

import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.testfx.api.FxRobot;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;

@ExtendWith(ApplicationExtension.class)
class InformacoesTest {

	@Start
	void start(Stage stage) throws Exception {
		// CHAVE_CONTABIL has 40 characters, so logar authenticates it through the server lookup.
		ServidorTeste.logar(ServidorTeste.CHAVE_CONTABIL);
		// The notes are put in the session before the FXML is loaded, so the view has them to
		// show.
		Session.setInformacaoAtualizacao(InformacaoAtualizacaoService.ultimasAtualizacoes(20));
		stage.setScene(new Scene(FXMLLoader.load(getClass().getResource(Tela.INFORMACOES.getFxml()))));
		stage.show();
	}

	@Test
	@SuppressWarnings("unchecked")
	void mostraAsNotasDoSistemaDaSessaoDaMaisNova(FxRobot robot) {
		List<InformacaoAtualizacao> itens = robot.lookup("#tableView").queryAs(TableView.class).getItems();
		// Of the three rows in atualizacoes.txt, only the two coded 30 (the contábil unit's code)
		// are expected, newest first; the row coded 29 belongs to the pessoal unit.
		assertEquals(List.of("Nova", "Antiga"), itens.stream().map(InformacaoAtualizacao::getDescricao).collect(Collectors.toList()));
		assertEquals(LocalDateTime.of(2025, 5, 20, 10, 0), itens.get(0).getData());
		assertEquals("Unidade Contábil", robot.lookup("#labelUnidadeGestora").queryAs(Label.class).getText());
	}
}

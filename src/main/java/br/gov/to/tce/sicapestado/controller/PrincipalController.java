/*
 * Hosts the main wizard window: a side menu of four steps and a scroll pane whose content is
 * replaced by each step's FXML, with Avançar and Voltar moving by step id. The controller of each
 * loaded screen is kept as a Validation, so Avançar can ask it to validate before moving on.
 * Static copies of the two buttons let other screens lock and unlock navigation through validando,
 * validadoOk and validadoErro, which need initialize to have run first. Avançar also checks for
 * pending updates and, from exercise 2021 on, whether the remessa is already finished.
 */
package br.gov.to.tce.sicapestado.controller;

import br.gov.to.tce.model.Arquivo;
import br.gov.to.tce.sicapestado.application.Session;
import br.gov.to.tce.sicapestado.application.Util;
import br.gov.to.tce.sicapestado.application.Validation;
import br.gov.to.tce.sicapestado.atualizacao.ArquivosAtualizacao;
import br.gov.to.tce.sicapestado.main.Main;
import br.gov.to.tce.sicapestado.main.Tela;
import br.gov.to.tce.sicapestado.service.AutenticacaoService;

import com.jfoenix.controls.JFXButton;

import de.jensd.fx.glyphs.materialicons.MaterialIconView;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Paint;
import javafx.stage.Screen;

public class PrincipalController implements Initializable {

    @FXML
    public Label labelInformacoes;
    @FXML
    public Label labelSelecaoArquivos;
    @FXML
    public Label labelValidacao;
    @FXML
    public Label labelTransmissao;
    @FXML
    public Label labelTipoSicap;
    @FXML
    private MaterialIconView iconInformacoes;
    @FXML
    private MaterialIconView iconSelecaoArquivos;
    @FXML
    private MaterialIconView iconValidacao;
    @FXML
    private MaterialIconView iconTransmissao;
    @FXML
    public ScrollPane scrollPane;
    @FXML
    public JFXButton btAvancar;
    @FXML
    public JFXButton btVoltar;

    /**
     * Step currently shown; the menu highlight and the button states are derived from it.
     */
    private Tela telaAtual = Tela.INFORMACOES;

    /**
     * Controller of the loaded step, replaced on every successful trocarTela.
     */
    private Validation controllerAtual;

    /**
     * Set in initialize so the static methods can reach this window's buttons; they stay null
     * until the main screen has loaded.
     */
    private static JFXButton cloneButtonAvancar;
    private static JFXButton cloneButtonVoltar;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        scrollPane.setFitToHeight(true);
        scrollPane.setFitToWidth(true);
        atualizarMenuLateral();
        atualizarBotoes();
        // With no session, the login opens modally here and blocks before the first step loads;
        // closing it there exits the process.
        if(Session.getAdmAutenticacao() == null)
            LoginController.abrirTelaLoginPrincipal();
        trocarTela(Tela.INFORMACOES.getId());
        cloneButtonAvancar = btAvancar;
        cloneButtonVoltar = btVoltar;
    }

    @FXML
    public void buttonAvancar(ActionEvent event) {
        List<Arquivo> arquivosAtualizacao = ArquivosAtualizacao.getArquivosParaAtualizacao();

        // For exercise 2021 and later the server is asked whether the remessa is finished; a
        // non-empty answer is only shown as a warning and does not stop navigation.
        if (Session.admAutenticacao.getExercicio() >= 2021) {
            String mensagem = AutenticacaoService.remessaFinalizada();
            if (mensagem != null && !mensagem.isEmpty()) {
                Util.warningAlert(mensagem).showAndWait();
            }
        }

        // Pending update files block moving forward, and the user is told to restart the program
        // to apply them.
        if (arquivosAtualizacao == null || arquivosAtualizacao.isEmpty()) {
            if(controllerAtual.validate()) {
                trocarTela(telaAtual.getId() + 1);
            }
        } else {
            Util.warningAlert("Temos uma nova atualização disponível!\nPor favor, feche o Analizador e abra-o novamente para aplicar a atualização.").show();
        }
    }

    @FXML
    public void buttonVoltar(ActionEvent event) {
        trocarTela(telaAtual.getId() - 1);
        // Landing on file selection enables both buttons again, undoing validando or validadoErro.
        if(telaAtual.getId() == Tela.SELECAO_ARQUIVOS.getId()) {
            validadoOk();
        }
    }

    /**
     * On IOException the previous screen, step and controller stay as they were, because they are
     * assigned only after the load. Entering validation disables both buttons until validadoOk or
     * validadoErro is called.
     */
    private void trocarTela(int idTela) {
        Tela tela = Tela.INFORMACOES.getTela(idTela);
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource(tela.getFxml()));
            Parent parent = loader.load();
            controllerAtual = loader.getController();
            scrollPane.setContent(parent);
            telaAtual = tela;
            atualizarMenuLateral();
            atualizarBotoes();
            if (idTela == Tela.VALIDACAO.getId()) {
                validando();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks the current step by underlining it and colouring its label and icon with Session.AZUL;
     * the other steps go back to black.
     */
    private void atualizarMenuLateral() {
        labelTipoSicap.setText("SICAP Analisador - " + Session.sistema);
        labelInformacoes.setUnderline(telaAtual.equals(Tela.INFORMACOES));
        labelSelecaoArquivos.setUnderline(telaAtual.equals(Tela.SELECAO_ARQUIVOS));
        labelValidacao.setUnderline(telaAtual.equals(Tela.VALIDACAO));
        labelTransmissao.setUnderline(telaAtual.equals(Tela.TRANSMISSAO));
        labelInformacoes.setTextFill(telaAtual.equals(Tela.INFORMACOES)?Paint.valueOf(Session.AZUL):Paint.valueOf("black"));
        labelSelecaoArquivos.setTextFill(telaAtual.equals(Tela.SELECAO_ARQUIVOS)?Paint.valueOf(Session.AZUL):Paint.valueOf("black"));
        labelValidacao.setTextFill(telaAtual.equals(Tela.VALIDACAO)?Paint.valueOf(Session.AZUL):Paint.valueOf("black"));
        labelTransmissao.setTextFill(telaAtual.equals(Tela.TRANSMISSAO)?Paint.valueOf(Session.AZUL):Paint.valueOf("black"));
        iconInformacoes.setFill(telaAtual.equals(Tela.INFORMACOES)?Paint.valueOf(Session.AZUL):Paint.valueOf("black"));
        iconSelecaoArquivos.setFill(telaAtual.equals(Tela.SELECAO_ARQUIVOS)?Paint.valueOf(Session.AZUL):Paint.valueOf("black"));
        iconValidacao.setFill(telaAtual.equals(Tela.VALIDACAO)?Paint.valueOf(Session.AZUL):Paint.valueOf("black"));
        iconTransmissao.setFill(telaAtual.equals(Tela.TRANSMISSAO)?Paint.valueOf(Session.AZUL):Paint.valueOf("black"));
    }

    private void atualizarBotoes() {
        // Voltar is off on the first step and during validation, and Avançar is off during
        // validation; on transmission Avançar reads Finalizar.
        btVoltar.setDisable(telaAtual.equals(Tela.INFORMACOES) || telaAtual.equals(Tela.VALIDACAO));
        btAvancar.setDisable(telaAtual.equals(Tela.VALIDACAO));
        if(telaAtual.equals(Tela.TRANSMISSAO)) {
            btAvancar.setText("Finalizar");
        }else {
            btAvancar.setText(Util.StringUTF8("Avançar"));
        }
    }

    /**
     * These static helpers use the copies set in initialize and fail while they are still null.
     */
    public static void validando() {
        cloneButtonAvancar.setDisable(true);
        cloneButtonVoltar.setDisable(true);
    }

    public static void validadoOk() {
        cloneButtonAvancar.setDisable(false);
        cloneButtonVoltar.setDisable(false);
    }

    public static void validadoErro() {
        cloneButtonAvancar.setDisable(true);
        cloneButtonVoltar.setDisable(false);
    }

    public static void desabilitarBotaoVoltar() {
        // Hides Voltar rather than disabling it, so later setDisable calls do not bring it back.
        cloneButtonVoltar.setVisible(false);
    }

    /**
     * Puts the main layout on Main.primaryStage and then sizes the window to the screen's visible
     * bounds, which overrides the 600x600 scene size.
     */
    public static void abrirPrincipal() throws Exception {
        AnchorPane root = FXMLLoader.load(PrincipalController.class.getResource(Tela.PRINCIPAL.getFxml()));
        Scene scene = new Scene(root, 600.0d, 600.0d);
        Main.primaryStage.setTitle("SICAP Analisador");
        Main.primaryStage.setScene(scene);
        Main.primaryStage.setHeight(Screen.getPrimary().getVisualBounds().getHeight());
        Main.primaryStage.setWidth(Screen.getPrimary().getVisualBounds().getWidth());
        Main.primaryStage.show();
    }
}

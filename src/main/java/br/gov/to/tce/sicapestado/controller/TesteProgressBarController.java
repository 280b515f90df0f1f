/*
 * Drives a progress bar from two buttons: handleMais starts a daemon thread that counts cont from
 * 1 to 200, passing each value to the JProgressBar wrapper every 100 ms, while handleMenos steps
 * cont back by one, shows it and prints it. initialize must run first, since it builds the wrapper
 * over the injected bar and sets its maximum to 200, so the count ends where the bar is full.
 */
package br.gov.to.tce.sicapestado.controller;

import br.gov.to.tce.application.JProgressBar;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ProgressBar;

public class TesteProgressBarController implements Initializable{
    
    @FXML
    private ProgressBar progressBar;
    
    private JProgressBar jProgressBar;
    
    private int cont;
    
    @FXML
    void handleMais(ActionEvent evt) {
    	
    	Task<Void> task = new Task<Void>() {
			@Override 
			protected Void call() throws Exception {
				cont = 1;
			      while (cont <= 200) {
			        jProgressBar.setValue(cont);
			        try {
			            Thread.sleep(100);
			        } catch (InterruptedException e) {
			            e.printStackTrace();
			        }
			        cont += 1;
			      }
				return null;
			}
    	};
    	
    	Thread th = new Thread(task);
        th.setDaemon(true);
        th.start();
    }


    @FXML
    void handleMenos(ActionEvent event) {
    	cont--;
    	jProgressBar.setValue(cont);
    	System.out.println(cont);
    }
    
    @Override
	public void initialize(URL location, ResourceBundle resources) {
    	jProgressBar = new JProgressBar(progressBar);
		jProgressBar.setMaximum(200);
	}
    
}

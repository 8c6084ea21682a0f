/*
 * Backs an FXML form for a web service connection described by a URL and credentials, with no
 * port. showConnection always fills the fields, either from a passed ServiceNowConnection or from
 * a new blank one. collectConnection writes the fields back into the held object. isChanged and
 * isAuthenticationChanged compare against that object, so one of those calls must run before them.
 * The test button and validateConnection use a separate connection built by formConnection, so
 * they leave the held one as it is.
 */
package UI;

import static app.util.AppConstants.equalsOrBothEmpty;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;

import diagnostics.LogEntry;
import diagnostics.Logger;
import migration.ServiceNowMigrator;
import mapping.ConnectParameters;
import mapping.Project;
import mapping.ServiceNowConnection;
import UI.dialogs.Dialogs;

public class ServiceNowConnectionController implements ConnectionController,Initializable {

	@FXML
	private Label title;

	@FXML
	private TextField serverURL;

	@FXML
	private TextField userName;

	@FXML
	private PasswordField password;

	@FXML
	private CheckBox chkSaveAuthentication;

	/**
	 * The connection being edited; null until showConnection or collectConnection assigns it, and
	 * shared with getConnection as the same object.
	 */
	private ServiceNowConnection connection;

	@Override
	public void initialize(URL url, ResourceBundle rb) {
	}

	@Override
	public void setTitle(String title) {
		this.title.setText(title);
	}

	@Override
	public void showConnection(ConnectParameters.ConnectionRole role, ConnectParameters parameters, Project project, boolean loadAuthentication) {
		try {
			// Unlike the other branch's effect elsewhere, both cases fall through to fill the
			// fields, so a mismatched or null parameters object overwrites the form with the blank
			// connection's values.
			if (parameters != null && parameters instanceof ServiceNowConnection) {
				connection = (ServiceNowConnection)parameters;
			} else {
				// Create a new blank connection
				connection = new ServiceNowConnection(project,role,loadAuthentication);
			}
			title.setText(String.format("%s Connection [%s]", role.name(), "Service Now"));
			serverURL.setText(connection.getUrl());
			userName.setText(connection.getUserName());

			chkSaveAuthentication.setSelected(connection.isSaveAuthentication());
			// A null or empty stored password is shown as an empty field.
			if (connection.getPassword() != null && !connection.getPassword().isEmpty()) {
				password.setText(connection.getPassword());
			} else {
				password.setText("");
			}
		} catch (Exception ex) {
			Dialogs.showError("Unexpected Error"
					         ,ex.getMessage() == null ? ex.getClass().getName() : ex.getMessage());
		}
	}

	/**
	 * Copies the URL, and the credentials if changed, into the held connection, creating a blank
	 * one if none exists, then returns that object.
	 */
	@Override
	public ConnectParameters collectConnection(Project project, ConnectParameters.ConnectionRole role, boolean loadAuthentication) {
		// Collect data from the form
		if (connection == null) {
			// Create a new blank connection
			connection = new ServiceNowConnection(project,role,loadAuthentication);
		}
		connection.setUrl(serverURL.getText());

		// Credentials are written only when one of user name, password or save flag differs; a
		// failure is reported in a dialog and the connection is still returned.
		if (isAuthenticationChanged()) {
			try {
				connection.setAuthentication(userName.getText(),password.getText(),chkSaveAuthentication.isSelected());
			} catch (Exception ex) {
				Dialogs.showError(project, "Failure while setting Authentication",ex);
			}
		}

		return connection;
	}

	@Override
	public ConnectParameters getConnection() {
		return connection;
	}
	/**
	 * Connects with the form's values and then checks table access, so a success dialog means both
	 * steps passed; disconnect runs in finally whichever step throws.
	 */
	@FXML
	public void handleSNowTestConnection(ActionEvent event) {

		try {
			// Get the connection information from the form
			ServiceNowConnection c = formConnection();
			// Check to make sure that we can access all of the pieces of the table

			ServiceNowMigrator server = new ServiceNowMigrator(new Logger("",false), false);
			try {
				server.connect(c.getUrl(), c.getUserName(), c.getPassword());
				server.verifyTableAccess();
				Dialogs.showInfo("Connection Test Success"
								,String.format("Able to connect to the server at %s with the given credentials.",c.getUrl()));
			} catch (Exception e) {
				Dialogs.showError("Connection Test Failed",e.getMessage());
			} finally {
				server.disconnect();
			}

		} catch (Exception ex) {
			// This outer handler shows only the message or class name, with no stack trace.
			Dialogs.showError("Unexpected Error"
					         ,ex.getMessage() == null ? ex.getClass().getName() : ex.getMessage());
		}	
	}

	/**
	 * Only the URL is locked; credentials remain editable.
	 */
	@Override
	public void setEditable(boolean canChange) {
		serverURL.setEditable(canChange);
	}

	/**
	 * Only the URL decides this; credential changes are reported by isAuthenticationChanged.
	 */
	@Override
	public boolean isChanged() {
		if (connection == null) return false;

		return !(equalsOrBothEmpty(connection.getUrl(),serverURL.getText()));
	}

	@Override
	public boolean isSaveAuthentication() {
		return chkSaveAuthentication.isSelected();
	}
	
	@Override
	public boolean isAuthenticationChanged() {
		// Uses the held connection without a null check, so it must already be assigned.
		return !(equalsOrBothEmpty(password.getText(),connection.getPassword())
			  && equalsOrBothEmpty(userName.getText(),connection.getUserName())
			  && chkSaveAuthentication.isSelected() == connection.isSaveAuthentication());
	}

	/**
	 * @return a connection holding the form's values, leaving the edited connection as it is
	 */
	private ServiceNowConnection formConnection() {
		return new ServiceNowConnection(connection == null ? null : connection.getProject()
		                               ,serverURL.getText()
		                               ,userName.getText()
		                               ,password.getText());
	}

	/**
	 * Checks the typed values, not the held connection; on failure it shows the first collected
	 * error and returns false.
	 */
	@Override
	public boolean validateConnection(String sourceMsg) {
		ServiceNowConnection c = formConnection();
		List<LogEntry> eList = new ArrayList<LogEntry>();
		if (!c.collectErrors(eList,sourceMsg)) {		
			Dialogs.showError(connection.getProject()
					         ,"Invalid Server Properties"
					         ,eList.get(0).getMessage());		
			return false;
		}
		return true;
	}
}

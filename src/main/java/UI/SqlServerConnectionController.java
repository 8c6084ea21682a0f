/*
 * Backs an FXML form for a database connection described by data source, database name, port,
 * schema, a database type picked from a combo box, and credentials. initialize fills the type
 * choices from SqlServerSource. showConnection loads a matching SqlServerConnection into the
 * fields or starts a blank one, and collectConnection writes them back into that same held object.
 * isChanged and isAuthenticationChanged compare the form against it, so one of those calls must
 * come first. The test button and validateConnection use a separate connection from
 * formConnection, leaving the held one unchanged.
 */
package UI;

import static app.util.AppConstants.equalsOrBothEmpty;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;

import diagnostics.LogEntry;
import migration.SqlServerSource;
import mapping.ConnectParameters;
import mapping.Project;
import mapping.SqlServerConnection;
import UI.dialogs.Dialogs;

public class SqlServerConnectionController implements ConnectionController, Initializable {
	
	/**
	 * The connection being edited; null until showConnection or collectConnection assigns it, and
	 * returned unchanged by getConnection.
	 */
	private SqlServerConnection connection = null;

	@FXML
	private Label title;

	@FXML
	private TextField dataSource;

	@FXML
	private TextField dbName;

	@FXML
	private TextField port;

	@FXML
	private TextField userName;

	@FXML
	private PasswordField password;

	@FXML
	private CheckBox chkSaveAuthentication;

	@FXML
	private Button btnSQLServerTest;

	@FXML
	private TextField txtSchema;

	/**
	 * Holds type names as strings; the stored type is converted with displayTypeName before being
	 * shown or compared.
	 */
	@FXML
	private ComboBox<String> cboDBType;

	
	/**
	 * Fills the type choices once when the FXML is loaded, from SqlServerSource.getTypeNames.
	 */
	@Override
	public void initialize(URL url, ResourceBundle rb) {
		 cboDBType.setItems(FXCollections.observableList(SqlServerSource.getTypeNames()));
	}

	/**
	 * Tries connectDirect with every form value, including the chosen type, and reports the
	 * result; the held connection is not touched.
	 */
	@FXML
	private void handleSQLServerTestConnection(ActionEvent event) {
		try {
			SqlServerConnection c = formConnection();
			SqlServerSource server = new SqlServerSource(null);			
			try {
				server.connectDirect(c.getDataSource(), c.getPort(), c.getDatabaseName(), c.getSchema()
								   , c.getDatabaseType(), c.getUserName(), c.getPassword());
				server.disconnect();
				Dialogs.showInfo("Connection Test Success"
								,String.format("Able to connect to server %s with the given credentials.",c.getDataSource()));
			} catch (Exception e) {
				Dialogs.showError("Connection Test Failed",e.getMessage());
			} finally {
				server.disconnect();
			}

		} catch (Exception ex) {
			// Reached for failures outside the connect attempt, such as building the form
			// connection; the dialog adds the stack trace.
			Dialogs.showError("Unexpected Error"
							 ,String.format("%s\n%s",ex.getMessage() == null ? ex.getClass().getName() : ex.getMessage(),LogEntry.stackTraceText(ex)));
		}
	}

	@Override
	public void setTitle(String title) {
		this.title.setText(title);
	}

	@Override
	public void showConnection(ConnectParameters.ConnectionRole role, ConnectParameters parameters, Project project, boolean loadAuthentication) {
		try {
			title.setText(String.format("%s Connection [%s]", role.name(), "SQL Server DB"));
			// Null or a different type yields a new blank connection and leaves the fields and
			// combo with their previous contents.
			if (parameters != null && parameters instanceof SqlServerConnection) {
				connection = (SqlServerConnection)parameters;
				dataSource.setText(connection.getDataSource());
				dbName.setText(connection.getDatabaseName());

				chkSaveAuthentication.setSelected(connection.isSaveAuthentication());
				userName.setText(connection.getUserName());
				if (connection.getPassword() != null && !connection.getPassword().isEmpty()) {
					password.setText(connection.getPassword());
				} else {
					password.setText("");
				}
				// A port of 0 or below is shown as blank; collectConnection maps blank back to 0.
				if (connection.getPort() > 0) {
					port.setText(Integer.toString(connection.getPort()));
				} else {
					port.setText("");
				}
				txtSchema.setText(connection.getSchema());
				// The stored type is passed through displayTypeName before being set on the combo.
				cboDBType.setValue(SqlServerSource.displayTypeName(connection.getDatabaseType()));
			} else {
				// Create a new blank connection
				connection = new SqlServerConnection(project,role,loadAuthentication);
			}
		} catch (Exception ex) {
			Dialogs.showError("Unexpected Error",ex.getMessage() == null ? ex.getClass().getName() : ex.getMessage());
		}
	}

	/**
	 * Writes the form into the held connection, creating a blank one if showConnection never ran,
	 * and returns that same object.
	 */
	@Override
	public ConnectParameters collectConnection(Project project, ConnectParameters.ConnectionRole role, boolean loadAuthentication) {
		// Collect data from the form
		if (connection == null) {
			// Create a new blank connection
			connection = new SqlServerConnection(project,role,loadAuthentication);
		}
		connection.setDataSource(dataSource.getText());
		connection.setDatabaseName(dbName.getText());
		connection.setSchema(txtSchema.getText());
		// The combo value is stored as selected, without conversion; with no selection getValue
		// returns null and null is stored.
		connection.setDatabaseType(cboDBType.getValue());

		// setAuthentication runs only when user name, password or save flag differ; a failure
		// shows a dialog, and the port is still collected below.
		if (isAuthenticationChanged()) {
			try {
				connection.setAuthentication(userName.getText(),password.getText(),chkSaveAuthentication.isSelected());
			} catch (Exception ex) {
				Dialogs.showError(project, "Failure while setting Authentication",ex);
			}
		}

		// A blank or non-numeric port such as "" or "db" is stored as 0; "1500" is stored as 1500.
		try {
			int pt = Integer.parseInt(port.getText());
			connection.setPort(pt);
		} catch (Exception e) {
			connection.setPort(0);
		}

		return connection;
	}

	@Override
	public ConnectParameters getConnection() {
		return connection;
	}

	/**
	 * The combo has no editable toggle here, so it is disabled instead; the credential fields stay
	 * editable.
	 */
	@Override
	public void setEditable(boolean canChange) {
		dataSource.setEditable(canChange);
		dbName.setEditable(canChange);
		port.setEditable(canChange);
		txtSchema.setEditable(canChange);
		cboDBType.setDisable(!canChange);
	}

	@Override
	public boolean isChanged() {
		if (connection == null) return false;

		int intPort = 0;
		// An unparsable port counts as 0, so a blank field against a stored 0 is not a change.
		try {intPort = Integer.parseInt(port.getText());} catch (Exception e) {}
		
		return !(equalsOrBothEmpty(connection.getDataSource(),dataSource.getText())
				 && equalsOrBothEmpty(connection.getDatabaseName(),dbName.getText())
				 && equalsOrBothEmpty(connection.getSchema(),txtSchema.getText())
				 && equalsOrBothEmpty(connection.getDatabaseType() == null ? null : SqlServerSource.displayTypeName(connection.getDatabaseType()),cboDBType.getValue())
				 && connection.getPort() == intPort);
	}
	
	@Override
	public boolean isSaveAuthentication() {
		return chkSaveAuthentication.isSelected();
	}
	
	@Override
	public boolean isAuthenticationChanged() {
		// Reads the held connection without a null check, so it must already be set.
		return !(equalsOrBothEmpty(password.getText(), connection.getPassword())
				&& equalsOrBothEmpty(userName.getText(), connection.getUserName())
				&& chkSaveAuthentication.isSelected() == connection.isSaveAuthentication());
	}

	/**
	 * @return a connection holding the form's values, leaving the edited connection as it is
	 */
	private SqlServerConnection formConnection() {
		// The port is passed as raw text and the type as the combo's value, which may be null.
		return new SqlServerConnection(connection == null ? null : connection.getProject()
		                              ,dataSource.getText()
		                              ,userName.getText()
		                              ,password.getText()
		                              ,port.getText()
		                              ,dbName.getText()
		                              ,txtSchema.getText()
		                              ,cboDBType.getValue());
	}

	/**
	 * Validates the form's values, not the held connection; on failure it shows only the first
	 * collected error and returns false.
	 */
	@Override
	public boolean validateConnection(String srcMsg) {
		SqlServerConnection c = formConnection();
		List<LogEntry> eList = new ArrayList<LogEntry>();
		if (!c.collectErrors(eList,srcMsg)) {		
			Dialogs.showError(connection.getProject()
					         ,"Invalid Server Properties"
					         ,eList.get(0).getMessage());		
			return false;
		}

		return true;
	}
}

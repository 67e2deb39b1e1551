/*
 * Builds an LCDUI form with a password text field and OK and Back commands, and handles both
 * commands itself. Pressing OK with text that is empty after trimming shows an alert for 2000 ms
 * and keeps the form open. Otherwise the text is sent through the owner's game with
 * sendTextRequest, and the game resumes. Back resumes without sending.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

final class PasswordForm extends Form
  implements CommandListener
{
  private Command okCommand;
  private Command backCommand;
  private TextField passwordField;
  private StringItem hintItem;
  private StringItem messageItem;
  private String activationHint;
  private InGameCanvas owner;

  public PasswordForm(InGameCanvas owner, String text)
  {
    super("Пароль");
    this.owner = owner;
    this.okCommand = new Command("ОК", Command.OK, 1);
    this.backCommand = new Command("Назад", Command.CANCEL, 1);
    this.activationHint = "Введите код активации";

    if (this.hintItem != null) {
      this.hintItem = new StringItem("Справка", owner.game.optionGrid[owner.game.actions.row][owner.game.actions.column][3]);

      append(this.hintItem);
    }
    // Constraint ANY accepts free text up to 50 characters.
    this.passwordField = new TextField("Пожалуйста, введите пароль:", text, 50, TextField.ANY);

    this.messageItem = new StringItem("", this.activationHint);
    append(this.passwordField);
    addCommand(this.okCommand);
    addCommand(this.backCommand);
    // The form is its own listener, so commandAction receives both commands.
    setCommandListener(this);
    append(this.messageItem);
  }

  public final void commandAction(Command command, Displayable displayable)
  {
    if (command == this.okCommand) {
      // The trim applies only to the emptiness check; the untrimmed string is what gets sent.
      if (this.passwordField.getString().trim().equals("")) {
        this.owner.showAlert("Хотите стать шпионом? Что такое пароль в конце?", 2000);
      }
      else
      {
        this.owner.game.sendTextRequest(this.passwordField.getString());
        this.owner.resumeGame();
      }
    }
    else if (command == this.backCommand)
      this.owner.resumeGame();
  }
}

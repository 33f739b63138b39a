package norterex;

/** Writes a mail to the address of a details link (the link's context menu). */
class SendMailMenuAction extends Action2 {
  final DetailsActionProvider owner;
  final MailRef mail;
  SendMailMenuAction(DetailsActionProvider owner, String title, MailRef mail) {
    this.owner = owner;
    this.mail = mail;
    super(title);
  }

  @Override
  protected void execute() {
    this.owner.sendMail(this.mail);
  }
}

/*
 * MailComposer built from a MailRef: the address becomes the title and the ref's subject the body,
 * with the executor handed to MailComposer.
 */
package norterex;

import java.util.concurrent.Executor;

import org.jetbrains.annotations.Nullable;

class SendMailAction extends MailComposer {
  final MailRef email;
  SendMailAction(DetailsActionProvider owner, Executor executor, MailRef mail) {
    this.email = mail;
    super(executor);
  }

  @Override
  protected String getTitle() {
    return this.email.getAddress();
  }

  @Override
  @Nullable
  protected String getBody() {
    return this.email.getSubject();
  }
}

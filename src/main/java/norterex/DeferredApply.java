/*
 * Task that, when run, starts the stored request with its target on the given page.
 */
package norterex;

class DeferredApply extends Task {
   final AskRequest request;
   final AskTarget options;
   final AskAiPage page;

   DeferredApply(final AskAiPage page, final AskRequest request, final AskTarget options) {
      super();
      this.page = page;
      this.request = request;
      this.options = options;
   }

   @Override
   protected void run() {
      this.page.startRequest(this.request, this.options);
   }
}

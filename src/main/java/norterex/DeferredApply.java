package norterex;

class DeferredApply extends Task {
   final AskRequest request;
   final RequestOptions options;
   final AskAiPage page;

   DeferredApply(final AskAiPage page, final AskRequest request, final RequestOptions options) {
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

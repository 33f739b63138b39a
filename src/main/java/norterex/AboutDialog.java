/*
 * Supplies the About dialog's content to the InfoDialog base class: the application icon, a
 * one-line license summary, credits, column widths, product info and a details table with an
 * optional logo. License state is read from LicenseInfo on each call, so the dialog shows
 * whichever user or evaluation license is current when the base class asks.
 */
package norterex;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class AboutDialog extends InfoDialog
{
   public AboutDialog(@NotNull LicenseInfo licenseInfo, @Nullable LogoProvider logoProvider, @Nullable Runnable onClick, @NotNull DialogParent parentShell, @NotNull ErrorReporter errorReporter)
   {
      super("dgAbout", onClick, parentShell, InfoDialog.DATE_FORMAT, errorReporter);
      this.licenseInfo = licenseInfo;
      this.logoProvider = logoProvider;
      this.setImageRegistry(ImageRegistry.getInstance());
   }

   @Override
   protected Image getImage()
   {
      return Icons.getAppImage();
   }

   @Override
   protected List getLicenseLines(DateFormat format)
   {
      UserLicense userLicense = this.licenseInfo.getUserLicense();
      EvaluationLicense evaluationLicense = this.licenseInfo.getEvaluationLicense();
      StringBuilder builder = new StringBuilder();
      builder.append("License: ");
      // Evaluation is tested before user license here, so with both present the line reads
      // "License: Evaluation until" followed by the formatted expiration date.
      if (evaluationLicense != null) {
         builder.append("Evaluation until ");
         builder.append(format.format(evaluationLicense.getExpirationDate()));
      } else if (userLicense != null) {
         builder.append("Single user");
      } else {
         builder.append("Unlicensed");
      }
      // List.of returns an immutable one-element list.
      return List.of(builder.toString());
   }

   @Override
   protected List getCredits()
   {
      List credits = new ArrayList();
      credits.add("Powered by:");
      credits.add("   JGit, \u00a9 by eclipse.org");
      credits.add("   SWT, \u00a9 by eclipse.org");
      // The closing year is the product's build year, formatted with yyyy, so it is fixed at build
      // time and does not follow the clock.
      credits.add("(c) 2016-"+ new SimpleDateFormat("yyyy").format(ProductInfo2.getInstance().getBuildDate()) +" by Example Software Ltd");

      return credits;
   }

   @Override
   protected int[] getColumnWidths()
   {
      return new int[]{16, 1, 15};
   }

   @Override
   protected Product getProduct()
   {
      return ProductInfo2.getInstance();
   }

   @Override
   protected void fillContent(DateFormat format, Composite parent)
   {
      InfoTable table = InfoTable.create();
      UserLicense userLicense = this.licenseInfo.getUserLicense();
      EvaluationLicense evaluationLicense = this.licenseInfo.getEvaluationLicense();
      // Unlike getLicenseLines, a user license is tested first here, so with both present the
      // table shows name and email. The evaluation date uses InfoDialog.DATE_FORMAT, not the
      // format argument.
      if (userLicense != null) {
         table.addRow("Name", userLicense.getName());
         table.addRow("Email", userLicense.getEmail());
      } else if (evaluationLicense != null) {
         table.addRow("Type", "Unlicensed Evaluation until "+ InfoDialog.DATE_FORMAT.format(evaluationLicense.getExpirationDate()));
      } else {
         table.addRow("Type", "Unlicensed");
      }

      Image logo;
      // A logo is fetched only when there is no user license and a provider was given; otherwise
      // the section gets a null logo.
      if (userLicense == null && this.logoProvider != null) {
         logo = this.logoProvider.getLogo(this.getShell());
      } else {
         logo = null;
      }

      InfoSection.create(table, logo, parent);
   }

   @NotNull
   private final LicenseInfo licenseInfo;
   @Nullable
   private final LogoProvider logoProvider;
}

/**
 * Checked exception that carries a FileContainer report, which getReport returns as given.
 */
public class ReportException extends Exception {

   private FileContainer report;

   public ReportException(FileContainer report) {
      this.report = report;
   }

   public FileContainer getReport() {
      return report;
   }
}

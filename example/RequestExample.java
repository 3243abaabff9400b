/*
 * Builds one v1 signing request from command-line arguments and prints what comes back. It creates
 * an EaService from the licence, PKCS#12 and SIP arguments. It then reads the PDF, Base64-encodes
 * it into a single EaInput with fixed appearance settings, and pairs it with a fixed signer.
 * Finally it asks the service for the request XML and prints the status, the error fields, the
 * transaction ID and, when one is present, the XML.
 */
import com.zenmenex.eacore.ealite.EaInput;
import com.zenmenex.eacore.ealite.EaService;
import com.zenmenex.eacore.ealite.EaServiceReturn;
import com.zenmenex.eacore.ealite.ZenmenexSignerInfo;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.List;

/**
 * Builds one v1 signing request for a PDF and prints the result.
 * Arguments: licence file, PKCS#12 file, its password, its alias, SIP ID, PDF file, temp folder.
 */
public class RequestExample {
    public static void main(String[] args) throws Exception {
        // Exactly seven arguments are needed; any other count prints the usage line and exits
        // before any file is read.
        if (args.length != 7) {
            System.out.println("usage: RequestExample <licence.lics> <key.p12> <password> <alias> <sipId> <document.pdf> <tempFolder>");
            return;
        }
        EaService service = new EaService(args[0], args[1], args[2], args[3], args[4]);

        String pdfBase64 = Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get(args[5])));
        EaInput input = new EaInput(pdfBase64, "Sample Signer", "Riyadh", "Approval", false,
                EaService.PageTobeSigned.First, EaService.Coordinates.BottomRight,
                EaService.AppearanceRunDirection.RUN_DIRECTION_LTR, EaService.SignatureAppearanceType.NO_IMAGE,
                null, null, 8f, EaService.SignatureImagePosition.LEFT_OF_TEXT);
        ZenmenexSignerInfo signer = new ZenmenexSignerInfo("", "ID12345", "Sample Signer", "", "", "", "", "", "SA");

        // The call receives args[6] as the temp folder, and receives the two flags and SELF_NID
        // unchanged.
        EaServiceReturn result = service.generateRequestXml(List.of(input), "", args[6], signer, false, true,
                EaService.KYCIdProvider.SELF_NID);

        System.out.println("status: " + result.getStatus());
        System.out.println("error code: " + result.getErrorCode());
        System.out.println("error message: " + result.getErrorMessage());
        System.out.println("transaction ID: " + result.getTransactionID());
        // The XML is printed only when the result carries one, so a result without it shows just
        // the four status lines.
        if (result.getRequestXML() != null) {
            System.out.println(result.getRequestXML());
        }
    }
}

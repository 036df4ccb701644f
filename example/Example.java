/*
 * A short example of a caller of the library. Run it against stubs/ApiServer.java as the README
 * shows: java -cp <classpath> example/Example.java <baseUrl> <licence>
 */
import com.belvalio.BelvalioClient;
import com.belvalio.exception.BelvalioApiException;

import java.util.List;

public class Example {

    public static void main(String[] args) {
        // The licence is the first constructor argument and the base URL the second, so args[1]
        // and args[0] are passed in the reverse of their order on the command line.
        BelvalioClient client = new BelvalioClient(args[1], args[0], 5, 30, 3, null);
        try {
            System.out.println("stockList: " + client.stockList());

            BelvalioClient.TimeRangeQuery q = new BelvalioClient.TimeRangeQuery();
            q.st = "20240101";
            q.et = "20240131";
            q.lt = 10;
            System.out.println("stockHistory: " + client.stockHistory("000001", "w", "f", q));
            System.out.println("stockSsjyMore: " + client.stockSsjyMore(List.of("000001", "600000")));
            // The lambda gets each list item as Object, hence the cast; the test suite shows that
            // map returns results in the same order as the input codes.
            System.out.println("map: " + client.map(s -> client.stockRealTime((String) s),
                    List.of("000001", "600000", "300750"), 3));
            System.out.println("companyProfile: " + client.companyProfile("600519"));
            System.out.println("factorValuation: " + client.factorValuation("600519"));

            try {
                // "rsi" is not on the client's indicator list, so this throws BelvalioApiException
                // before any request is sent; catching it lets the example print the message and
                // finish.
                client.stockIndicator("rsi", "000001", null, null, null);
            } catch (BelvalioApiException e) {
                System.out.println("refused: " + e.getMessage());
            }
        } finally {
            // Closing in finally releases the client even when one of the calls above throws.
            client.close();
        }
    }
}

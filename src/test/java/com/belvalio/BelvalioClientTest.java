/*
 * Drives BelvalioClient's endpoint, validation and transport code against a MockWebServer whose
 * dispatcher hands out queued replies first and otherwise echoes the request target. Expected
 * paths are built from the licence L and the client's public lists INDICATORS, FINANCIAL_TABLES,
 * HSCP_SLUGS and POOL_TYPES, so those lists fix the order and the number of wrapper methods the
 * tests check. start() builds a fresh server and client for each test and stop() closes both, so
 * request counts start at zero in every test. Transport tests queue replies in the order their
 * calls use them and read server.getRequestCount() to prove how many requests, including retries,
 * went out.
 */
package com.belvalio;

import com.belvalio.exception.BelvalioApiException;
import com.belvalio.exception.BelvalioAuthException;
import com.belvalio.exception.BelvalioHttpException;
import com.belvalio.exception.BelvalioTimeoutException;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import okio.GzipSink;
import okio.Okio;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Calls the client as a caller does, against MockWebServer as the remote API. Unless a test queues
 * its own replies, the server answers {"path": "<request target>"}, so one assertion checks both
 * the path and query it received and that the JSON reply came back parsed.
 */
class BelvalioClientTest {

    /**
     * The client is built with this licence padded by spaces, so every expected path ending in L
     * also proves the licence is trimmed.
     */
    private static final String L = "LIC";

    /**
     * MockWebServer calls the dispatcher on its own threads, hence a concurrent queue; each
     * request takes at most one queued reply.
     */
    private final Queue<MockResponse> queued = new ConcurrentLinkedQueue<>();
    private MockWebServer server;
    private BelvalioClient c;

    @BeforeEach
    void start() throws Exception {
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // poll removes the reply, so queued replies are used once each in the order added;
                // an empty queue gives the echo reply, whose getPath includes the query string.
                MockResponse next = queued.poll();
                return next != null ? next : new MockResponse().setBody("{\"path\":\"" + request.getPath() + "\"}");
            }
        });
        server.start();
        // The tests below rely on these settings: a reply delayed 3 seconds must time out, and a
        // retried status is sent at most twice.
        c = new BelvalioClient(" " + L + " ", server.url("/").toString(), 2, 1, 1, null);
    }

    @AfterEach
    void stop() throws Exception {
        c.close();
        server.shutdown();
    }

    private static void expect(String target, Supplier<Object> call) {
        // The parsed reply must equal a one-entry map, so a JSON object has to come back as a Map;
        // target doubles as the failure message.
        assertEquals(Map.of("path", target), call.get(), target);
    }

    private static BelvalioClient.TimeRangeQuery range(String st, String et, Integer lt) {
        BelvalioClient.TimeRangeQuery q = new BelvalioClient.TimeRangeQuery();
        q.st = st;
        q.et = et;
        q.lt = lt;
        return q;
    }

    // ---------- endpoints ----------

    @Test
    void clientAndLicence() {
        // Arrays.asList is used because List.of throws on a null element; each blank value must be
        // refused by both constructors and by setLicence.
        for (String bad : Arrays.asList(null, "", "   ")) {
            assertThrows(BelvalioApiException.class, () -> new BelvalioClient(bad));
            assertThrows(BelvalioApiException.class,
                    () -> new BelvalioClient(bad, server.url("/").toString(), 2, 1, 1, null));
            assertThrows(BelvalioApiException.class, () -> c.setLicence(bad));
        }
        assertEquals(L, c.getLicence());
        expect("/hslt/list/" + L, c::stockList);
        // setLicence trims too, and the very next request already uses the new licence.
        c.setLicence(" NEW ");
        assertEquals("NEW", c.getLicence());
        expect("/hslt/list/NEW", c::stockList);
        // The one-argument constructor works with just a licence and can be closed without sending
        // a request.
        new BelvalioClient("k").close();
    }

    @Test
    void concurrentMap() {
        List<String> symbols = new ArrayList<>();
        // Builds the codes 000000 to 000005.
        for (int i = 0; i < 6; i++) symbols.add("00000" + i);
        List<Object> out = c.map(s -> c.stockRealTime((String) s), symbols, 3);
        for (int i = 0; i < 6; i++) {
            // Checking by index proves map keeps output order equal to input order.
            assertEquals(Map.of("path", "/hsstock/real/time/00000" + i + "/" + L), out.get(i));
        }
        // An empty input gives an empty list.
        assertEquals(List.of(), c.map(s -> c.stockRealTime((String) s), List.of(), 3));
        // "macd" is allowed but "rsi" is not, so one failing item makes the whole map call throw
        // BelvalioApiException.
        assertThrows(BelvalioApiException.class,
                () -> c.map(s -> c.stockIndicator((String) s, "000001", null, null, null), List.of("macd", "rsi"), 2));
    }

    @Test
    void shareListsAndSectors() {
        expect("/hslt/list/" + L, c::stockList);
        expect("/hslt/new/" + L, c::newStockCalendar);
        expect("/hslt/sectorslist/" + L, c::sectorsList);
        expect("/hslt/primarylist/" + L, c::primarySectorsList);
        // One segment stays one segment: "/", spaces and Chinese text are encoded.
        expect("/hslt/sectors/a%2Fb%20c%20%E5%8D%8A%E5%AF%BC%E4%BD%93/" + L, () -> c.sectorDetail("a/b c 半导体"));
    }

    @Test
    void stockHistory() {
        // Padded values with lt 5 must come out trimmed as st, et, lt in that order.
        BelvalioClient.TimeRangeQuery q = range(" 20240101 ", " 20240201 ", 5);
        String qs = "?st=20240101&et=20240201&lt=5";
        expect("/hsstock/history/000001/w/f/" + L + qs, () -> c.stockHistory("000001", "w", "f", q));
        // A null period becomes "d", an empty adjust becomes "n", and a null query adds no "?".
        expect("/hsstock/history/000001/d/n/" + L, () -> c.stockHistory("000001", null, "", null));
        expect("/hsstock/latest/000001/d/n/" + L + "?lt=3", () -> c.stockLatest("000001", null, null, 3));
        expect("/hsstock/latest/000001/d/n/" + L, () -> c.stockLatest("000001", null, null, null));
        expect("/hsstock/vip/000001/5/b/" + L + qs, () -> c.stockVipHistory("000001", "5", "b", q));
        // Only fields that are set reach the query string.
        expect("/hsstock/stopprice/history/000001/" + L + "?et=20240201",
                () -> c.stockStopprice("000001", range(null, "20240201", null)));
        expect("/hsstock/indicators/000001/" + L + qs, () -> c.stockIndicators("000001", q));
        // A blank st is dropped, but lt 0 is kept, so zero is sent rather than read as absent.
        expect("/hsstock/history/transaction/000001/" + L + "?lt=0",
                () -> c.stockTransaction("000001", range(" ", null, 0)));
    }

    @Test
    void stockIndicators() {
        // The indicator name is trimmed and lower-cased before the allow-list check.
        expect("/hsstock/history/macd/000001/d/n/" + L, () -> c.stockIndicator(" MACD ", "000001", null, null, null));
        List<Object> got = List.of(c.stockMacd("1", "w", "f", null), c.stockMa("1", "w", "f", null),
                c.stockBoll("1", "w", "f", null), c.stockKdj("1", "w", "f", null));
        for (int i = 0; i < got.size(); i++) {
            // The four wrappers must match INDICATORS entries 0 to 3 in order, so reordering that
            // list breaks this test.
            assertEquals(Map.of("path", "/hsstock/history/" + BelvalioClient.INDICATORS.get(i) + "/1/w/f/" + L), got.get(i));
        }
    }

    @Test
    void realTimeTrading() {
        expect("/hsstock/real/time/000001/" + L, () -> c.stockRealTime("000001"));
        expect("/hsstock/real/five/000001/" + L, () -> c.stockRealFive("000001"));
        expect("/hsrl/ssjy/000001/" + L, () -> c.stockSsjy("000001"));
        expect("/hsrl/ssjy/all/" + L, c::stockSsjyAll);
        expect("/hsrl/real/all/" + L, c::stockRealAll);
        expect("/hsrl/zbjy/000001/" + L, () -> c.stockZbjy("000001"));
        // A String argument is sent as given, with the comma encoded as %2C and the space as %20.
        expect("/hsrl/ssjy_more/" + L + "?stock_codes=000001%2C%20600000", () -> c.stockSsjyMore("000001, 600000"));
        // List items are trimmed, blank ones dropped, the Integer turned into its text, and the
        // rest joined by a bare comma.
        expect("/hsrl/ssjy_more/" + L + "?stock_codes=000001%2C600000",
                () -> c.stockSsjyMore(Arrays.asList(" 000001", "", "  ", 600000)));
        // Arrays and null are rejected rather than converted.
        assertThrows(BelvalioApiException.class, () -> c.stockSsjyMore(new String[]{"000001"}));
        assertThrows(BelvalioApiException.class, () -> c.stockSsjyMore(null));
    }

    /**
     * Checks the eight-wrapper pattern shared by the hsstock and bj groups: wrapper i must request
     * FINANCIAL_TABLES entry i with lt 2.
     */
    private void financialWrappers(String group, List<BiFunction<String, BelvalioClient.TimeRangeQuery, Object>> wrappers) {
        for (int i = 0; i < wrappers.size(); i++) {
            // Copying i into k gives the lambda an effectively final index.
            int k = i;
            expect("/" + group + "/financial/" + BelvalioClient.FINANCIAL_TABLES.get(k) + "/430047/" + L + "?lt=2",
                    () -> wrappers.get(k).apply("430047", range(null, null, 2)));
        }
        // Comparing sizes makes sure every table has a wrapper, not just the first few.
        assertEquals(BelvalioClient.FINANCIAL_TABLES.size(), wrappers.size());
    }

    @Test
    void financialStatements() {
        // " Income " is normalised to "income".
        expect("/hsstock/financial/income/000001/" + L, () -> c.stockFinancial(" Income ", "000001", null));
        financialWrappers("hsstock", List.of(c::stockBalance, c::stockIncome, c::stockCashflow, c::stockPershareindex,
                c::stockCapital, c::stockShareholderCount, c::stockTopHolders, c::stockFlowHolders));
    }

    @Test
    void instrument() {
        expect("/hsstock/instrument/000001/" + L, () -> c.stockInstrument("000001"));
    }

    @Test
    void companyData() {
        expect("/hscp/gsjj/600519/" + L, () -> c.company(" GSJJ ", "600519"));
        List<Function<String, Object>> wrappers = List.of(c::companyProfile, c::companyIndexes, c::companyDirectors,
                c::companyExecutives, c::companySupervisors, c::companyTop10Holders, c::companyTop10FloatHolders,
                c::companyHolderChange, c::companyDividends, c::companySeo, c::companyUnlock, c::companyFundHolding,
                c::companyEarningsForecast, c::companyFinancialIndex, c::companyQuarterProfit,
                c::companyQuarterCashflow);
        // The size check comes first, so a slug without a wrapper fails even when every existing
        // wrapper matches.
        assertEquals(BelvalioClient.HSCP_SLUGS.size(), wrappers.size());
        for (int i = 0; i < wrappers.size(); i++) {
            int k = i;
            expect("/hscp/" + BelvalioClient.HSCP_SLUGS.get(k) + "/600519/" + L, () -> wrappers.get(k).apply("600519"));
        }
    }

    @Test
    void dailyPools() {
        expect("/hslt/ztgc/2024-01-02/" + L, () -> c.stockPool(" ZTGC ", "2024-01-02"));
        // A null date leaves its path segment out.
        expect("/hslt/ztgc/" + L, () -> c.stockPool("ztgc", null));
        List<Function<String, Object>> wrappers = List.of(c::limitUpPool, c::limitDownPool, c::strongPool,
                c::newStockPool, c::brokenBoardPool);
        for (int i = 0; i < wrappers.size(); i++) {
            int k = i;
            // The five wrappers must follow the first five POOL_TYPES entries in order.
            expect("/hslt/" + BelvalioClient.POOL_TYPES.get(k) + "/2024-01-02/" + L,
                    () -> wrappers.get(k).apply("2024-01-02"));
        }
    }

    @Test
    void concepts() {
        expect("/hszg/list/" + L, c::conceptTree);
        expect("/hszg/zg/000001/" + L, () -> c.conceptsOfStock("000001"));
        expect("/hszg/gg/sw_ai/" + L, () -> c.stocksOfConcept("sw_ai"));
    }

    @Test
    void interactiveQaAndAnnouncements() {
        expect("/hsstock/interactiveqa/000001/" + L + "?st=20240101", () -> c.stockInteractiveqa("000001", range("20240101", null, null)));
        expect("/hsstock/announcement/000001/" + L, () -> c.stockAnnouncement("000001", null));
    }

    @Test
    void indexes() {
        expect("/hsindex/list/" + L, c::indexList);
        // Index paths have no adjust segment, and a null period defaults to "d" here as it does
        // for stocks.
        expect("/hsindex/history/000300/d/" + L + "?lt=7", () -> c.indexHistory("000300", null, range(null, null, 7)));
        expect("/hsindex/latest/000300/m/" + L + "?lt=1", () -> c.indexLatest("000300", "m", 1));
        // " Kdj " is normalised to "kdj".
        expect("/hsindex/history/kdj/000300/w/" + L, () -> c.indexIndicator(" Kdj ", "000300", "w", null));
        List<Object> got = List.of(c.indexMacd("1", null, null), c.indexMa("1", null, null),
                c.indexBoll("1", null, null), c.indexKdj("1", null, null));
        for (int i = 0; i < got.size(); i++) {
            assertEquals(Map.of("path", "/hsindex/history/" + BelvalioClient.INDICATORS.get(i) + "/1/d/" + L), got.get(i));
        }
        expect("/hsindex/real/time/000300/" + L, () -> c.indexRealTime("000300"));
    }

    @Test
    void beijingExchange() {
        expect("/bj/list/all/" + L, c::bjStockList);
        expect("/bj/list/index/" + L, c::bjIndexList);
        expect("/bj/stock/real/time/430047/" + L, () -> c.bjStockRealTime("430047"));
        expect("/bj/stock/real/five/430047/" + L, () -> c.bjStockRealFive("430047"));
        expect("/bj/index/real/time/899050/" + L, () -> c.bjIndexRealTime("899050"));
        expect("/bj/history/430047/d/n/" + L, () -> c.bjHistory("430047", null, null, null));
        expect("/bj/financial/hm/430047/" + L, () -> c.bjFinancial(" HM ", "430047", null));
        financialWrappers("bj", List.of(c::bjBalance, c::bjIncome, c::bjCashflow, c::bjPershareindex,
                c::bjCapital, c::bjShareholderCount, c::bjTopHolders, c::bjFlowHolders));
    }

    @Test
    void exchangeTradedFunds() {
        expect("/fd/list/all/" + L, c::fundList);
        expect("/fd/list/etf/" + L, c::etfList);
        expect("/fd/real/time/510300/" + L, () -> c.fundRealTime("510300"));
    }

    @Test
    void starMarket() {
        expect("/kc/list/all/" + L, c::starStockList);
        expect("/kc/real/time/688001/" + L, () -> c.starRealTime("688001"));
        expect("/kc/real/five/688001/" + L, () -> c.starRealFive("688001"));
    }

    @Test
    void marketCentre() {
        expect("/hitc/jrts/" + L, c::hsdcJrts);
        expect("/hilh/mrxq/" + L, c::hsdcHilhMrxq);
        expect("/himk/ltszph/" + L, c::hsdcHimkLtszph);
        expect("/hicw/lr/" + L, c::hsdcHicwLr);
        expect("/hibk/gnbk/" + L, c::hsdcHibkGnbk);
        expect("/higg/zljlr/" + L, c::hsdcZljlr);
        expect("/hizj/lxlr/" + L, c::hsdcLxlr);
        expect("/ht/nbzj/lxgl/" + L, c::hsdcNbzjLxgl);
        expect("/ht/nbzj/bxpm/000001/" + L, () -> c.hsdcNbzjBxpm("000001"));
        expect("/kzz/comparison/" + L, c::hsdcComparison);
    }

    @Test
    void fundRankingsDividendsScaleAllocation() {
        expect("/js/pm/kfjzg/kfsjj_gpxjj_zsx/" + L, c::fundcPmKfjzg);
        expect("/js/jf/fzfh/kfsjj_fjgs_wjzqx/" + L, c::fundcJfFzfh);
        expect("/js/gm/fbgm/kfsjj_fbqy_ctfj/" + L, c::fundcGmFbgm);
        expect("/js/other/jjzc/000001/" + L, () -> c.fundcOtherJjzc("000001"));
        // A null argument leaves its segment out, giving a path with no code.
        expect("/js/other/zcbd/" + L, () -> c.fundcOtherZcbd(null));
        expect("/js/other/dxjg/yh/" + L, c::fundcOtherDxjg);
    }

    @Test
    void fundF10() {
        expect("/jj/all/" + L, c::fundf10All);
        expect("/jj/lsjz/161725/" + L, () -> c.fundf10Lsjz("161725"));
        expect("/jj/cyrjg/161725/" + L, () -> c.fundf10Cyrjg("161725"));
    }

    @Test
    void multiFactor() {
        expect("/factor/list/" + L, c::factorList);
        expect("/factor/valuation/000001/" + L, () -> c.factorValuation("000001"));
        expect("/factor/rank/2024-01-02/" + L, () -> c.factorRank("2024-01-02"));
        expect("/factor/top/2024-01-02/10/" + L, () -> c.factorTop("2024-01-02", "10"));
        expect("/factor/history/000001/30/" + L, () -> c.factorHistory("000001", "30"));
        // The null first argument drops its segment, leaving only the day count.
        expect("/factor/percentile/30/" + L, () -> c.factorPercentile(null, "30"));
    }

    // ---------- validation, errors and transport ----------

    @Test
    void allowListsRejectOutsideValuesBeforeAnyRequest() {
        // Each call passes a value outside its allow-list: an indicator, a financial table, a
        // company slug or a pool type.
        List<Runnable> refused = List.of(
                () -> c.stockIndicator("rsi", "000001", null, null, null),
                () -> c.indexIndicator("rsi", "000300", null, null),
                () -> c.stockFinancial("profit", "000001", null),
                () -> c.bjFinancial("profit", "430047", null),
                () -> c.company("zzz", "600519"),
                () -> c.stockPool("abc", null));
        for (Runnable call : refused) {
            assertThrows(BelvalioApiException.class, call::run);
        }
        // A count of zero proves the checks run before any request is built or sent.
        assertEquals(0, server.getRequestCount());
    }

    // ---------- transport (HttpTransport.getJson through any call) ----------

    private void queue(int status, String body) {
        // Adds a reply with this status and body; calls use queued replies in the order they were
        // added.
        queued.add(new MockResponse().setResponseCode(status).setBody(body));
    }

    @Test
    void authStatusesGiveAuthException() {
        // Two queued replies serve two calls: 401 and 403 both map to BelvalioAuthException.
        queue(401, "{}");
        queue(403, "{}");
        assertThrows(BelvalioAuthException.class, c::stockList);
        assertThrows(BelvalioAuthException.class, c::stockList);
    }

    @Test
    void otherErrorStatusesCarryStatusAndPayload() {
        queue(404, "{\"msg\":\"no\"}");
        queue(500, "[1]");
        // The error body is parsed as JSON and kept as the payload.
        BelvalioHttpException e404 = assertThrows(BelvalioHttpException.class, c::stockList);
        assertEquals(404, e404.getStatusCode());
        assertEquals(Map.of("msg", "no"), e404.getPayload());
        BelvalioHttpException e500 = assertThrows(BelvalioHttpException.class, c::stockList);
        assertEquals(500, e500.getStatusCode());
        // JSON numbers come back as Double, so the array [1] becomes [1.0].
        assertEquals(List.of(1.0), e500.getPayload());
        // Two requests for two calls show that 404 and 500 are not retried.
        assertEquals(2, server.getRequestCount());
    }

    @Test
    void retriedStatusesAreRetriedUpToMaxRetries() {
        queue(429, "{}");
        queue(200, "{\"ok\":true}");
        // The 429 is retried once and the 200 that follows is returned, so one call costs two
        // requests.
        assertEquals(Map.of("ok", true), c.stockList());
        assertEquals(2, server.getRequestCount());

        queue(503, "{}");
        queue(503, "{\"down\":1}");
        // Both 503 replies are used, and the last one is thrown; the count rising from 2 to 4
        // shows a single retry with this client's settings.
        BelvalioHttpException e = assertThrows(BelvalioHttpException.class, c::stockList);
        assertEquals(503, e.getStatusCode());
        assertEquals(4, server.getRequestCount());
    }

    @Test
    void slowReplyGivesTimeoutException() throws Exception {
        // The headers arrive after 3 seconds, later than this client waits.
        queued.add(new MockResponse().setBody("{}").setHeadersDelay(3, TimeUnit.SECONDS));
        assertThrows(BelvalioTimeoutException.class, c::stockList);
        // One request shows the timed-out call was not retried.
        assertEquals(1, server.getRequestCount());

        // A listener whose backlog is full drops new connections, so the connect attempt times out.
        List<Socket> held = new ArrayList<>();
        // Port 0 picks a free port, and a backlog of 1 lets only a few pending connections wait.
        try (ServerSocket full = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            InetSocketAddress address = (InetSocketAddress) full.getLocalSocketAddress();
            try {
                // Sockets are held until a connect attempt times out after 200 ms, which means the
                // backlog is full.
                while (true) {
                    Socket s = new Socket();
                    held.add(s);
                    s.connect(address, 200);
                }
            } catch (SocketTimeoutException filled) {
                // A new client pointed at the full listener must fail to connect, and that failure
                // has to surface as BelvalioTimeoutException.
                BelvalioClient stalled = new BelvalioClient(L, "http://" + address.getAddress().getHostAddress()
                        + ":" + address.getPort(), 1, 1, 1, null);
                assertThrows(BelvalioTimeoutException.class, stalled::stockList);
                stalled.close();
            }
        } finally {
            // Every socket is closed, including the one whose connect timed out.
            for (Socket s : held) s.close();
        }
    }

    @Test
    void repliesOtherThanJsonObjects() throws Exception {
        // The body is 613 characters, longer than the 500 the client keeps.
        String html = "<html>" + "x".repeat(600) + "</html>";
        queue(200, html);
        queue(200, "");
        Buffer gz = new Buffer();
        // Closing the sink finishes the gzip stream before the buffer is queued.
        try (okio.BufferedSink sink = Okio.buffer(new GzipSink(gz))) {
            sink.writeUtf8("{\"gz\":\"好\"}");
        }
        queued.add(new MockResponse().setHeader("Content-Encoding", "gzip").setBody(gz));
        // A body that is not JSON comes back as plain text cut to its first 500 characters:
        // "<html>" followed by 494 x's.
        assertEquals(html.substring(0, 500), c.stockList());
        // An empty body gives an empty string, not null.
        assertEquals("", c.stockList());
        // With Content-Encoding gzip the body is decompressed, read as UTF-8 so the Chinese
        // character survives, and then parsed.
        assertEquals(Map.of("gz", "好"), c.stockList());
    }
}

/*
 * Wraps a licence-keyed HTTP JSON market-data API with one method per endpoint. Each endpoint
 * method builds a list of path segments, and lic appends the current licence as the last one. get
 * then drops null or empty segments, joins the rest into a slash path, turns an optional
 * TimeRangeQuery plus extra parameters into a query map, and hands both to the shared
 * HttpTransport, returning its parsed JSON as Object. Methods that take a free-form name
 * (indicator, financial table, company slug, pool type) normalise it and check it against a public
 * list before building the path. The licence can be replaced between calls, close releases the
 * transport, and map runs a function over many items on a bounded thread pool.
 */
package com.belvalio;

import com.belvalio.exception.BelvalioApiException;
import com.belvalio.http.HttpTransport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Belvalio 股票 API 同步客户端。
 */
public class BelvalioClient {
    /**
     * Table names accepted by both stockFinancial and bjFinancial. The fixed-name wrappers below
     * pass entries of this list, so their check always passes. List.of makes the list
     * unmodifiable, so callers cannot widen the accepted set at runtime.
     */
    public static final List<String> FINANCIAL_TABLES =
            List.of("balance", "income", "cashflow", "pershareindex", "capital", "hm", "topholder", "flowholder");
    /**
     * Shared by stockIndicator and indexIndicator. Matching happens after trimming and
     * lower-casing, so " MACD " is accepted and sent as macd.
     */
    public static final List<String> INDICATORS = List.of("macd", "ma", "boll", "kdj");
    /**
     * Pool types checked by stockPool; each entry has exactly one one-line wrapper further down.
     */
    public static final List<String> POOL_TYPES = List.of("ztgc", "dtgc", "qsgc", "cxgc", "zbgc");
    /**
     * Slugs checked by company; each of the 16 entries is used by exactly one companyXxx wrapper.
     */
    public static final List<String> HSCP_SLUGS = List.of(
            "gsjj", "sszs", "ljds", "ljgg", "ljjj", "sdgd", "ltgd", "gdbh", "jnfh", "jnzf", "jjxs", "jjcg", "yjyg",
            "cwzb", "jdlr", "jdxj");

    /**
     * Once construction succeeds this always holds a trimmed, non-empty value. It is not final
     * because setLicence swaps it, and lic reads it on every call, so a change applies to every
     * request built afterwards.
     */
    private String licence;
    /**
     * Created once in the constructor, shared by every request this client builds, and released by
     * close.
     */
    private final HttpTransport http;

    public BelvalioClient(String licence) {
        // Uses the transport's default base URL, 5 and 60 as the connect and read timeout seconds,
        // 3 retries and no session map.
        this(licence, HttpTransport.DEFAULT_BASE_URL, 5, 60, 3, null);
    }

    public BelvalioClient(
            String licence,
            String baseUrl,
            int connectTimeoutSec,
            int readTimeoutSec,
            int maxRetries,
            Map<String, String> session) {
        // Null and whitespace-only licences both reduce to an empty string here, so one check
        // rejects both. The check runs before the transport is created, so a rejected licence
        // leaves nothing to close.
        String lic = licence != null ? licence.trim() : "";
        if (lic.isEmpty()) {
            throw new BelvalioApiException("licence 不能为空");
        }
        this.licence = lic;
        // The base URL, timeouts, retry count and session map are handed to the transport
        // unchanged; this class does not check them.
        this.http = new HttpTransport(baseUrl, connectTimeoutSec, readTimeoutSec, maxRetries, session);
    }

    public void close() {
        // The only resource held directly by the client; map creates and shuts down its own pool
        // per call.
        http.close();
    }

    /**
     * 更换 licence。
     */
    public void setLicence(String licence) {
        // Same trim-and-reject rule as the constructor; the exception is thrown before the
        // assignment, so a blank value leaves the previous licence in place.
        String lic = licence != null ? licence.trim() : "";
        if (lic.isEmpty()) {
            throw new BelvalioApiException("licence 不能为空");
        }
        this.licence = lic;
    }

    public String getLicence() {
        return licence;
    }

    /**
     * Mutable holder of the three optional values that get passes to HttpTransport.buildQuery. A
     * null TimeRangeQuery produces the same call as one whose three fields are all null.
     */
    public static class TimeRangeQuery {
        public String st;
        public String et;
        public Integer lt;
    }

    /**
     * Builds the request for every endpoint. Null or empty segments are dropped before joining, so
     * a missing symbol or date shortens the path: with licence ABC, lic("hslt", "ztgc", null)
     * becomes /hslt/ztgc/ABC. Each kept segment passes through HttpTransport.quotePath before
     * being joined.
     */
    private Object get(List<String> segments, TimeRangeQuery q, Map<String, String> extra) {
        String path = "/" + segments.stream()
                .filter(s -> s != null && !s.isEmpty())
                .map(HttpTransport::quotePath)
                .collect(Collectors.joining("/"));
        // A null q is spread into three null arguments, so endpoints with and without a range
        // share this single call.
        Map<String, String> query = HttpTransport.buildQuery(
                q != null ? q.st : null,
                q != null ? q.et : null,
                q != null ? q.lt : null,
                extra);
        // An empty query map is sent as null rather than as an empty map.
        return http.getJson(path, query.isEmpty() ? null : query);
    }

    private List<String> lic(String... parts) {
        // A new ArrayList is needed because the list from Arrays.asList is fixed-size and would
        // reject the add below.
        List<String> segs = new ArrayList<>(Arrays.asList(parts));
        // The licence always goes after all caller segments, so it is the last path element of
        // every request.
        segs.add(licence);
        return segs;
    }

    /**
     * 对 {@code items} 并发调用一元函数（适合配合本类的 JSON 方法在客户端线程池中拉取）。
     */
    public <T> List<T> map(Function<Object, T> function, List<?> items, int workers) {
        // Null or empty input returns an immutable empty list without creating a pool; any other
        // input returns a new mutable ArrayList.
        if (items == null || items.isEmpty()) {
            return Collections.emptyList();
        }
        // Non-positive worker counts fall back to 8, and the pool never exceeds the item count.
        // For example, 3 items with workers 0 gives min(8, 3) = 3 threads, while 20 items with
        // workers 4 gives 4.
        int w = workers <= 0 ? 8 : workers;
        ExecutorService pool = Executors.newFixedThreadPool(Math.max(1, Math.min(w, items.size())));
        try {
            // Every task is submitted before any result is awaited, so up to pool-size tasks run
            // at once.
            List<Future<T>> futures = new ArrayList<>();
            for (Object item : items) {
                // Each task captures its own item. The function runs on pool threads, so anything
                // it shares with other calls is used concurrently.
                futures.add(pool.submit(() -> function.apply(item)));
            }
            List<T> out = new ArrayList<>();
            // Results are read in submission order, so out[i] belongs to items[i] whatever order
            // the tasks finish in. The first failing future in that order ends the loop with a
            // BelvalioApiException, and later futures are not read.
            for (Future<T> f : futures) {
                try {
                    // get blocks until that one task finishes.
                    out.add(f.get());
                } catch (Exception e) {
                    // f.get wraps a task failure in ExecutionException, whose message normally
                    // holds the cause's class name and message. The toString fallback guarantees a
                    // non-null message for BelvalioApiException.
                    String msg = e.getMessage() != null ? e.getMessage() : e.toString();
                    throw new BelvalioApiException(msg);
                }
            }
            return out;
        } finally {
            // Runs on both the success and the failure path so the pool threads end once queued
            // work is done; shutdown does not cancel tasks that are still running.
            pool.shutdown();
        }
    }

    // ---------- 沪深 A 股列表 (hslt) ----------
    /** 沪深京 A 股全部股票列表（名称和简拼等） */
    public Object stockList() {
        // Fixed-path endpoints like this one send no query at all, only /hslt/list/<licence>.
        return get(lic("hslt", "list"), null, null);
    }

    /** 最新交易日 A 股新股申购日历 */
    public Object newStockCalendar() {
        return get(lic("hslt", "new"), null, null);
    }

    /** 股票板块列表（#股票数量） */
    public Object sectorsList() {
        return get(lic("hslt", "sectorslist"), null, null);
    }

    /** 股票一级板块列表（#股票数量） */
    public Object primarySectorsList() {
        return get(lic("hslt", "primarylist"), null, null);
    }

    /** 股票板块内全部股票详情 */
    public Object sectorDetail(String sectorName) {
        // A null or empty sectorName is dropped by get, which turns the request into
        // /hslt/sectors/<licence>.
        return get(lic("hslt", "sectors", sectorName), null, null);
    }

    // ---------- 股票历史 (hsstock) ----------
    /**
     * 沪深京 A 股支持 y d w m
     * 复权 n 不复权, f 前复权, b 后复权
     */
    public Object stockHistory(String symbol, String period, String adjust, TimeRangeQuery q) {
        // A null or empty period becomes d and adjust becomes n, so stockHistory("000001", null,
        // null, null) requests /hsstock/history/000001/d/n/<licence> with no query.
        return get(lic("hsstock", "history", symbol, periodOr(period), adjustOr(adjust)), q, null);
    }

    /** 下载沪深京主板股票当天最新日线 */
    public Object stockLatest(String symbol, String period, String adjust, Integer limit) {
        // The limit travels in the lt field of a fresh TimeRangeQuery with st and et left null; a
        // null limit leaves all three fields null.
        TimeRangeQuery q = new TimeRangeQuery();
        q.lt = limit;
        return get(lic("hsstock", "latest", symbol, periodOr(period), adjustOr(adjust)), q, null);
    }

    /** 历史 VIP 分钟级数据 */
    public Object stockVipHistory(String symbol, String period, String adjust, TimeRangeQuery q) {
        return get(lic("hsstock", "vip", symbol, periodOr(period), adjustOr(adjust)), q, null);
    }

    /** 下载沪深京主板股票历史涨跌停价 */
    public Object stockStopprice(String symbol, TimeRangeQuery q) {
        return get(lic("hsstock", "stopprice", "history", symbol), q, null);
    }

    /** 查看股票全部历史复权因子 */
    public Object stockIndicators(String symbol, TimeRangeQuery q) {
        return get(lic("hsstock", "indicators", symbol), q, null);
    }

    public Object stockIndicator(String indicator, String symbol, String period, String adjust, TimeRangeQuery q) {
        // The normalised name, not the caller's spelling, goes into the path. A null indicator
        // fails at trim with a NullPointerException, before the list check can throw
        // BelvalioApiException.
        String ind = indicator.trim().toLowerCase();
        if (!INDICATORS.contains(ind)) {
            throw new BelvalioApiException("indicator 须为 " + INDICATORS + "，收到: " + indicator);
        }
        // The indicator sits between history and the symbol, so these paths share stockHistory's
        // prefix but carry one more segment.
        return get(lic("hsstock", "history", ind, symbol, periodOr(period), adjustOr(adjust)), q, null);
    }

    /** A 股历史 MACD 指标查询 */
    public Object stockMacd(String symbol, String period, String adjust, TimeRangeQuery q) {
        // These four wrappers pass lowercase literals from INDICATORS, so validation in
        // stockIndicator always passes for them.
        return stockIndicator("macd", symbol, period, adjust, q);
    }

    /** A 股历史移动平线指标查询（多种周期与均线） */
    public Object stockMa(String symbol, String period, String adjust, TimeRangeQuery q) {
        return stockIndicator("ma", symbol, period, adjust, q);
    }

    /** A 股历史布林带指标查询（多种周期） */
    public Object stockBoll(String symbol, String period, String adjust, TimeRangeQuery q) {
        return stockIndicator("boll", symbol, period, adjust, q);
    }

    /** A 股历史 KDJ 指标查询 */
    public Object stockKdj(String symbol, String period, String adjust, TimeRangeQuery q) {
        return stockIndicator("kdj", symbol, period, adjust, q);
    }

    // ---------- 实时 / 五档 (hsstock real) ----------
    public Object stockRealTime(String symbol) {
        // Real-time quote endpoints take only a symbol and never a range query.
        return get(lic("hsstock", "real", "time", symbol), null, null);
    }

    public Object stockRealFive(String symbol) {
        return get(lic("hsstock", "real", "five", symbol), null, null);
    }

    // ---------- 实时交易数据与准备交易 (hsrl) ----------
    /** 沪深京 A 股实时交易数据：含五档盘口、分时成交、分时统计等 */
    public Object stockSsjy(String symbol) {
        return get(lic("hsrl", "ssjy", symbol), null, null);
    }

    /** 单次全部 A 股实时交易 */
    public Object stockSsjyAll() {
        // The literal all occupies the position where stockSsjy puts a symbol, so the two differ
        // only in that segment.
        return get(lic("hsrl", "ssjy", "all"), null, null);
    }

    /** 全部 A 股主要数据（单次调用） */
    public Object stockRealAll() {
        return get(lic("hsrl", "real", "all"), null, null);
    }

    /**
     * 多股实时交易数据，stockCodes 为 String（逗号分隔）或 List&lt;?&gt;
     */
    public Object stockSsjyMore(Object stockCodes) {
        String codesParam;
        // A String is sent exactly as given, with no trimming or splitting.
        if (stockCodes instanceof String) {
            codesParam = (String) stockCodes;
        } else if (stockCodes instanceof List<?>) {
            // List elements go through String.valueOf, so a null element becomes the text null;
            // they are then trimmed and blank ones are dropped. For example, Arrays.asList("
            // 000001", "", 600000) yields 000001,600000.
            codesParam = ((List<?>) stockCodes)
                    .stream()
                    .map(String::valueOf)
                    .map(String::trim)
                    .filter(s -> !s.isEmpty())
                    .collect(Collectors.joining(","));
        } else {
            // Every other type ends here, including null, because instanceof is false for null.
            throw new BelvalioApiException("stock_codes 须为 String 或 List");
        }
        // The codes travel as the stock_codes query parameter rather than as a path segment.
        // Map.of would throw on a null value, but codesParam is never null at this point.
        return get(lic("hsrl", "ssjy_more"), null, Map.of("stock_codes", codesParam));
    }

    /** 准备交易字段 */
    public Object stockZbjy(String symbol) {
        return get(lic("hsrl", "zbjy", symbol), null, null);
    }

    // ---------- 逐笔交易 / 财务 ----------
    public Object stockTransaction(String symbol, TimeRangeQuery q) {
        return get(lic("hsstock", "history", "transaction", symbol), q, null);
    }

    public Object stockFinancial(String table, String symbol, TimeRangeQuery q) {
        // Same normalise-then-check rule as stockIndicator, this time against FINANCIAL_TABLES;
        // the lowercase name is what reaches the path.
        String t = table.trim().toLowerCase();
        if (!FINANCIAL_TABLES.contains(t)) {
            throw new BelvalioApiException("table 须为 " + FINANCIAL_TABLES + "，收到: " + table);
        }
        return get(lic("hsstock", "financial", t, symbol), q, null);
    }

    /** 查询股票近期的资产负债表 */
    public Object stockBalance(String symbol, TimeRangeQuery q) {
        // The wrappers from here to stockFlowHolders only fix the table name;
        // stockShareholderCount maps to hm, and the two holder wrappers map to topholder and
        // flowholder.
        return stockFinancial("balance", symbol, q);
    }

    /** 查询股票近期的利润表 */
    public Object stockIncome(String symbol, TimeRangeQuery q) {
        return stockFinancial("income", symbol, q);
    }

    /** 查询股票近期的现金流量表 */
    public Object stockCashflow(String symbol, TimeRangeQuery q) {
        return stockFinancial("cashflow", symbol, q);
    }

    /** 查询股票近几年的主要财务指标 */
    public Object stockPershareindex(String symbol, TimeRangeQuery q) {
        return stockFinancial("pershareindex", symbol, q);
    }

    /** 查询股票近几年的总股本变动(股本结构) */
    public Object stockCapital(String symbol, TimeRangeQuery q) {
        return stockFinancial("capital", symbol, q);
    }

    /** 查询股票的历史股东户数 */
    public Object stockShareholderCount(String symbol, TimeRangeQuery q) {
        return stockFinancial("hm", symbol, q);
    }

    /** 查询股票近期的公告个股前十大股东持股情况 */
    public Object stockTopHolders(String symbol, TimeRangeQuery q) {
        return stockFinancial("topholder", symbol, q);
    }

    /** 查询股票近几年的公告个股前十大流通股东持股情况 */
    public Object stockFlowHolders(String symbol, TimeRangeQuery q) {
        return stockFinancial("flowholder", symbol, q);
    }

    // ---------- 合约资料 (hsstock instrument) ----------
    /** 查询沪深京股票合约的全面说明 */
    public Object stockInstrument(String symbol) {
        return get(lic("hsstock", "instrument", symbol), null, null);
    }

    // ---------- 公司资料 (hscp) ----------
    public Object company(String slug, String symbol) {
        // The slug is checked like the table and indicator names. Company endpoints take no
        // TimeRangeQuery, so their query is always empty and getJson receives null.
        String s = slug.trim().toLowerCase();
        if (!HSCP_SLUGS.contains(s)) {
            throw new BelvalioApiException("slug 须为 " + HSCP_SLUGS + "，收到: " + slug);
        }
        return get(lic("hscp", s, symbol), null, null);
    }

    /** 获取股票的所在地域、主营收入分布、主要概念、发行数据等基本信息 */
    public Object companyProfile(String symbol) {
        return company("gsjj", symbol);
    }

    /** 获取股票的概念指数、地域指数、行业指数等，以及指数所包含的股票 */
    public Object companyIndexes(String symbol) {
        return company("sszs", symbol);
    }

    /** 获取股票的历届公司董事成员，未公布不显示 */
    public Object companyDirectors(String symbol) {
        return company("ljds", symbol);
    }

    /** 获取股票最近公布的高管人员，未公布不显示 */
    public Object companyExecutives(String symbol) {
        return company("ljgg", symbol);
    }

    /** 获取股票最近公布的监事人员，未公布不显示 */
    public Object companySupervisors(String symbol) {
        return company("ljjj", symbol);
    }

    /** 获取股票的正式披露的前十大股东信息 */
    public Object companyTop10Holders(String symbol) {
        return company("sdgd", symbol);
    }

    /** 获取股票的正式披露的前十大流通股东信息 */
    public Object companyTop10FloatHolders(String symbol) {
        return company("ltgd", symbol);
    }

    /** 获取股票的股本变迁信息，展示股本增减变化的原因、时间等 */
    public Object companyHolderChange(String symbol) {
        return company("gdbh", symbol);
    }

    /** 展示上市以来的历次分红方案信息 */
    public Object companyDividends(String symbol) {
        return company("jnfh", symbol);
    }

    /** 展示上市以来的历次增发信息 */
    public Object companySeo(String symbol) {
        return company("jnzf", symbol);
    }

    /** 获取即将解禁的股票代码、解禁日期、市值等信息 */
    public Object companyUnlock(String symbol) {
        return company("jjxs", symbol);
    }

    /** 获取机构持仓整体情况及解禁个股详情 */
    public Object companyFundHolding(String symbol) {
        return company("jjcg", symbol);
    }

    /** 获取股票的业绩预告（EPS 为预期，数据披露后更新） */
    public Object companyEarningsForecast(String symbol) {
        return company("yjyg", symbol);
    }

    /** 获取股票的重要财务指标 */
    public Object companyFinancialIndex(String symbol) {
        return company("cwzb", symbol);
    }

    /** 获取股票多个季度的利润加简表 */
    public Object companyQuarterProfit(String symbol) {
        return company("jdlr", symbol);
    }

    /** 获取股票多个季度的现金流量简表 */
    public Object companyQuarterCashflow(String symbol) {
        return company("jdxj", symbol);
    }

    // ---------- 股票当天市场池 (hslt) ----------
    /** pool_type: ztgc / dtgc / qsgc / cxgc / zbgc */
    public Object stockPool(String poolType, String date) {
        // The date is a path segment after the pool type; a null or empty date is dropped, leaving
        // /hslt/<type>/<licence>.
        String t = poolType.trim().toLowerCase();
        if (!POOL_TYPES.contains(t)) {
            throw new BelvalioApiException("pool 须为 " + POOL_TYPES + "，收到: " + poolType);
        }
        return get(lic("hslt", t, date), null, null);
    }

    /**
     * These five wrappers pass ztgc, dtgc, qsgc, cxgc and zbgc in turn, one for each POOL_TYPES
     * entry.
     */
    public Object limitUpPool(String date) {
        return stockPool("ztgc", date);
    }

    public Object limitDownPool(String date) {
        return stockPool("dtgc", date);
    }

    public Object strongPool(String date) {
        return stockPool("qsgc", date);
    }

    public Object newStockPool(String date) {
        return stockPool("cxgc", date);
    }

    public Object brokenBoardPool(String date) {
        return stockPool("zbgc", date);
    }

    // ---------- 股票当天实时概念 (hszg) ----------
    /** 返回当天实时全部概念 */
    public Object conceptTree() {
        return get(lic("hszg", "list"), null, null);
    }

    public Object conceptsOfStock(String symbol) {
        // The hszg endpoints put the symbol or concept code after zg or gg respectively, with no
        // range query.
        return get(lic("hszg", "zg", symbol), null, null);
    }

    public Object stocksOfConcept(String conceptCode) {
        return get(lic("hszg", "gg", conceptCode), null, null);
    }

    // ---------- 股票互动 ----------
    /** 精选互动问答（自选股互动问答信息） */
    public Object stockInteractiveqa(String symbol, TimeRangeQuery q) {
        // This method and stockAnnouncement accept a TimeRangeQuery, unlike the other symbol-only
        // endpoints near them.
        return get(lic("hsstock", "interactiveqa", symbol), q, null);
    }

    /** 财经要闻·官媒头条·个股公告 */
    public Object stockAnnouncement(String symbol, TimeRangeQuery q) {
        return get(lic("hsstock", "announcement", symbol), q, null);
    }

    // ---------- 大盘指数 (hsindex) ----------
    /** 获取沪深全部指数列表（名称和简拼等） */
    public Object indexList() {
        return get(lic("hsindex", "list"), null, null);
    }

    public Object indexHistory(String symbol, String period, TimeRangeQuery q) {
        // Index paths take only a period, which defaults to d; no adjust segment is added.
        return get(lic("hsindex", "history", symbol, periodOr(period)), q, null);
    }

    public Object indexLatest(String symbol, String period, Integer limit) {
        // Same lt-only query pattern as stockLatest, without the adjust segment.
        TimeRangeQuery q = new TimeRangeQuery();
        q.lt = limit;
        return get(lic("hsindex", "latest", symbol, periodOr(period)), q, null);
    }

    public Object indexIndicator(String indicator, String symbol, String period, TimeRangeQuery q) {
        // Validated against the same INDICATORS list as the stock variant, so the two accept
        // exactly the same names.
        String ind = indicator.trim().toLowerCase();
        if (!INDICATORS.contains(ind)) {
            throw new BelvalioApiException("indicator 须为 " + INDICATORS + "，收到: " + indicator);
        }
        return get(lic("hsindex", "history", ind, symbol, periodOr(period)), q, null);
    }

    public Object indexMacd(String symbol, String period, TimeRangeQuery q) {
        return indexIndicator("macd", symbol, period, q);
    }

    public Object indexMa(String symbol, String period, TimeRangeQuery q) {
        return indexIndicator("ma", symbol, period, q);
    }

    public Object indexBoll(String symbol, String period, TimeRangeQuery q) {
        return indexIndicator("boll", symbol, period, q);
    }

    public Object indexKdj(String symbol, String period, TimeRangeQuery q) {
        return indexIndicator("kdj", symbol, period, q);
    }

    public Object indexRealTime(String symbol) {
        return get(lic("hsindex", "real", "time", symbol), null, null);
    }

    // ---------- 北京交易所 (bj) ----------
    public Object bjStockList() {
        // The two list endpoints differ only in the final all or index segment.
        return get(lic("bj", "list", "all"), null, null);
    }

    public Object bjIndexList() {
        return get(lic("bj", "list", "index"), null, null);
    }

    public Object bjStockRealTime(String symbol) {
        return get(lic("bj", "stock", "real", "time", symbol), null, null);
    }

    public Object bjStockRealFive(String symbol) {
        return get(lic("bj", "stock", "real", "five", symbol), null, null);
    }

    public Object bjIndexRealTime(String symbol) {
        return get(lic("bj", "index", "real", "time", symbol), null, null);
    }

    public Object bjHistory(String symbol, String period, String adjust, TimeRangeQuery q) {
        return get(lic("bj", "history", symbol, periodOr(period), adjustOr(adjust)), q, null);
    }

    public Object bjFinancial(String table, String symbol, TimeRangeQuery q) {
        // Uses the same FINANCIAL_TABLES list as stockFinancial, so a table added there becomes
        // valid for both.
        String t = table.trim().toLowerCase();
        if (!FINANCIAL_TABLES.contains(t)) {
            throw new BelvalioApiException("table 须为 " + FINANCIAL_TABLES + "，收到: " + table);
        }
        return get(lic("bj", "financial", t, symbol), q, null);
    }

    /**
     * The wrappers through bjFlowHolders map to the same table names as the stock wrappers, hm
     * included.
     */
    public Object bjBalance(String symbol, TimeRangeQuery q) {
        return bjFinancial("balance", symbol, q);
    }

    public Object bjIncome(String symbol, TimeRangeQuery q) {
        return bjFinancial("income", symbol, q);
    }

    public Object bjCashflow(String symbol, TimeRangeQuery q) {
        return bjFinancial("cashflow", symbol, q);
    }

    public Object bjPershareindex(String symbol, TimeRangeQuery q) {
        return bjFinancial("pershareindex", symbol, q);
    }

    public Object bjCapital(String symbol, TimeRangeQuery q) {
        return bjFinancial("capital", symbol, q);
    }

    public Object bjShareholderCount(String symbol, TimeRangeQuery q) {
        return bjFinancial("hm", symbol, q);
    }

    public Object bjTopHolders(String symbol, TimeRangeQuery q) {
        return bjFinancial("topholder", symbol, q);
    }

    public Object bjFlowHolders(String symbol, TimeRangeQuery q) {
        return bjFinancial("flowholder", symbol, q);
    }

    // ---------- 场内基金 (fd) ----------
    public Object fundList() {
        return get(lic("fd", "list", "all"), null, null);
    }

    public Object etfList() {
        return get(lic("fd", "list", "etf"), null, null);
    }

    /**
     * Fund, star-market and exchange real-time endpoints share the real/time segment pair,
     * followed by the symbol.
     */
    public Object fundRealTime(String symbol) {
        return get(lic("fd", "real", "time", symbol), null, null);
    }

    // ---------- 科创板 (kc) ----------
    public Object starStockList() {
        return get(lic("kc", "list", "all"), null, null);
    }

    public Object starRealTime(String symbol) {
        return get(lic("kc", "real", "time", symbol), null, null);
    }

    public Object starRealFive(String symbol) {
        return get(lic("kc", "real", "five", symbol), null, null);
    }

    // ---------- 沪深行情中心 ----------
    // 转债
    /** 获取一天的转债实时交易日线行情（单次全部） */
    public Object hsdcJrts() {
        // All hsdc methods send a fixed path with no query. Their names do not always contain the
        // path prefix, for example hsdcJrts uses hitc, so check the segments themselves when
        // adding or changing one.
        return get(lic("hitc", "jrts"), null, null);
    }

    /** 获取两融账户信息 */
    public Object hsdcRzrqzl() {
        return get(lic("hitc", "rzrqzl"), null, null);
    }

    /** 获取两融标的证券名单及保证金比例 */
    public Object hsdcRzrqmx() {
        return get(lic("hitc", "rzrqmx"), null, null);
    }

    /** 获取大宗交易 */
    public Object hsdcDzjy() {
        return get(lic("hitc", "dzjy"), null, null);
    }

    /** 获取解禁数据 */
    public Object hsdcJjxs() {
        return get(lic("hitc", "jjxs"), null, null);
    }

    /** 获取打新收益 */
    public Object hsdcDxsy() {
        return get(lic("hitc", "dxsy"), null, null);
    }

    /** 获取历史分红数据 */
    public Object hsdcLsfh() {
        return get(lic("hitc", "lsfh"), null, null);
    }

    // MSCI指数
    /** 获取MSCI每日详情（不定期更新，单次） */
    public Object hsdcHilhMrxq() {
        // The hilh, himk, hicw and hibk groups follow the same parameterless pattern, each with a
        // two-segment path before the licence.
        return get(lic("hilh", "mrxq"), null, null);
    }

    /** 获取MSCI调整记录（不定期更新，单次） */
    public Object hsdcHilhXwmx() {
        return get(lic("hilh", "xwmx"), null, null);
    }

    // 沪深港通
    /** 获取沪深港通最近交易日 */
    public Object hsdcHimkJdzgzd() {
        return get(lic("himk", "jdzgzd"), null, null);
    }

    /** 获取沪深港通排行 */
    public Object hsdcHimkPzxg() {
        return get(lic("himk", "pzxg"), null, null);
    }

    /** 获取沪深港通排行 */
    public Object hsdcHimkPzxd() {
        return get(lic("himk", "pzxd"), null, null);
    }

    /** 获取成交净买额走势跟踪 */
    public Object hsdcHimkCjzz() {
        return get(lic("himk", "cjzz"), null, null);
    }

    /** 获取沪深港通成交净买额走势 */
    public Object hsdcHimkCjzj() {
        return get(lic("himk", "cjzj"), null, null);
    }

    /** 获取沪深港通陆向资金流 */
    public Object hsdcHimkLxfl() {
        return get(lic("himk", "lxfl"), null, null);
    }

    /** 获取沪深港通陆向市量 */
    public Object hsdcHimkLxsl() {
        return get(lic("himk", "lxsl"), null, null);
    }

    /** 获取沪深港通陆向市值 */
    public Object hsdcHimkLxsz() {
        return get(lic("himk", "lxsz"), null, null);
    }

    /** 获取沪深港通陆向陷底走势 */
    public Object hsdcHimkLxxd() {
        return get(lic("himk", "lxxd"), null, null);
    }

    /** 获取互联互通状态 */
    public Object hsdcHimkZzd() {
        return get(lic("himk", "zzd"), null, null);
    }

    /** 获取互联互通状态 */
    public Object hsdcHimkYzd() {
        return get(lic("himk", "yzd"), null, null);
    }

    /** 获取沪深港通转按收购股票名单 */
    public Object hsdcHimkZqsg() {
        return get(lic("himk", "zqsg"), null, null);
    }

    /** 获取沪深港通合格证券失效情况 */
    public Object hsdcHimkMqsg() {
        return get(lic("himk", "mqsg"), null, null);
    }

    /** 获取深股通流通市值排行走势 */
    public Object hsdcHimkLtszph() {
        return get(lic("himk", "ltszph"), null, null);
    }

    /** 获取沪股通流通市值 */
    public Object hsdcHimkSyl() {
        return get(lic("himk", "syl"), null, null);
    }

    /** 获取沪股通净流入 */
    public Object hsdcHimkSjl() {
        return get(lic("himk", "sjl"), null, null);
    }

    /** 获取交易ROE */
    public Object hsdcHimkRoe() {
        return get(lic("himk", "roe"), null, null);
    }

    // 宏观利率
    /** 获取收益率 */
    public Object hsdcHicwLr() {
        return get(lic("hicw", "lr"), null, null);
    }

    // 因子指数
    /** 获取证监会行业 */
    public Object hsdcHibkZjhhy() {
        return get(lic("hibk", "zjhhy"), null, null);
    }

    /** 获取概念板块 */
    public Object hsdcHibkGnbk() {
        return get(lic("hibk", "gnbk"), null, null);
    }

    // 因子指数：按净利润分组
    public Object hsdcJlr() {
        // The higg and hizj groups below are also parameterless two-segment paths.
        return get(lic("higg", "jlr"), null, null);
    }

    public Object hsdcJlrl() {
        return get(lic("higg", "jlrl"), null, null);
    }

    public Object hsdcZljlr() {
        return get(lic("higg", "zljlr"), null, null);
    }

    public Object hsdcZljlrl() {
        return get(lic("higg", "zljlrl"), null, null);
    }

    public Object hsdcShzlr() {
        return get(lic("higg", "shzlr"), null, null);
    }

    public Object hsdcShjlrl() {
        return get(lic("higg", "shjlrl"), null, null);
    }

    // 因子指数按指标分组
    public Object hsdcZjh() {
        return get(lic("hizj", "zjh"), null, null);
    }

    public Object hsdcBk() {
        return get(lic("hizj", "bk"), null, null);
    }

    public Object hsdcGgzl() {
        return get(lic("hizj", "ggzl"), null, null);
    }

    public Object hsdcLxlr() {
        return get(lic("hizj", "lxlr"), null, null);
    }

    // 涨停板
    /** 获取两融标的证券名单及保证金（单次调用） */
    public Object hsdcNbzjLxgl() {
        // The nbzj endpoints use a three-segment prefix under ht; most take no argument.
        return get(lic("ht", "nbzj", "lxgl"), null, null);
    }

    /**
     * Unlike most of its neighbours, this takes a symbol as a fourth segment; a null or empty
     * symbol is dropped, giving the same path shape as the parameterless ones.
     */
    public Object hsdcNbzjBxls(String symbol) {
        return get(lic("ht", "nbzj", "bxls", symbol), null, null);
    }

    /** 获取所有新高列表（单次调用） */
    public Object hsdcNbzjNxls(String symbol) {
        return get(lic("ht", "nbzj", "nxls", symbol), null, null);
    }

    /** 获取昨日命中列表（单次调用） */
    public Object hsdcNbzjBxzl() {
        return get(lic("ht", "nbzj", "bxzl"), null, null);
    }

    /** 获取昨日命中列表（单次调用） */
    public Object hsdcNbzjNxzl() {
        return get(lic("ht", "nbzj", "nxzl"), null, null);
    }

    /** 获取跌停列表 */
    public Object hsdcNbzjHgtc() {
        return get(lic("ht", "nbzj", "hgtc"), null, null);
    }

    /** 获取实时统计（不定期更新，单次） */
    public Object hsdcNbzjSgtc() {
        return get(lic("ht", "nbzj", "sgtc"), null, null);
    }

    /** 获取20cm涨幅个股排名 */
    public Object hsdcNbzjGgth() {
        return get(lic("ht", "nbzj", "ggth"), null, null);
    }

    /** 获取20cm涨幅个股排名 */
    public Object hsdcNbzjGgts() {
        return get(lic("ht", "nbzj", "ggts"), null, null);
    }

    /** 获取A/H名单（单次调用） */
    public Object hsdcNbzjAh() {
        return get(lic("ht", "nbzj", "ah"), null, null);
    }

    /** 获取累计回购个股数量 */
    public Object hsdcNbzjHgts() {
        return get(lic("ht", "nbzj", "hgts"), null, null);
    }

    /** 获取回购解冻 */
    public Object hsdcNbzjSgts() {
        return get(lic("ht", "nbzj", "sgts"), null, null);
    }

    /** 获取涨跌停和封板率 */
    public Object hsdcNbzjHcjd() {
        return get(lic("ht", "nbzj", "hcjd"), null, null);
    }

    /** 获取上次涨停 */
    public Object hsdcNbzjScjd() {
        return get(lic("ht", "nbzj", "scjd"), null, null);
    }

    /** 获取炒作排名 */
    public Object hsdcNbzjBxpm(String symbol) {
        return get(lic("ht", "nbzj", "bxpm", symbol), null, null);
    }

    /** 获取昨日涨停列表（单次） */
    public Object hsdcNbzjHgpm(String symbol) {
        return get(lic("ht", "nbzj", "hgpm", symbol), null, null);
    }

    /** 获取实时涨停按钮排名 */
    public Object hsdcNbzjSgpm(String symbol) {
        return get(lic("ht", "nbzj", "sgpm", symbol), null, null);
    }

    /** 获取实时涨停原因分布 */
    public Object hsdcNbzjHgls() {
        return get(lic("ht", "nbzj", "hgls"), null, null);
    }

    /** 获取实时涨停原因分布 */
    public Object hsdcNbzjShls() {
        return get(lic("ht", "nbzj", "shls"), null, null);
    }

    /** 获取涨停个股原因 */
    public Object hsdcNbzjGhls() {
        return get(lic("ht", "nbzj", "ghls"), null, null);
    }

    /** 获取概念板块 */
    public Object hsdcNbzjGsls() {
        return get(lic("ht", "nbzj", "gsls"), null, null);
    }

    // 全市场转债
    /** 获取当前时间点的全部可交易的可转债标的 */
    public Object hsdcList() {
        // The kzz endpoints are parameterless fixed paths as well.
        return get(lic("kzz", "list"), null, null);
    }

    /** 获取转债进行转股价值和溢价率计算 */
    public Object hsdcComparison() {
        return get(lic("kzz", "comparison"), null, null);
    }

    /** 获取当天全部转债可交易标的现货 */
    public Object hsdcSpot() {
        return get(lic("kzz", "spot"), null, null);
    }

    // 基金排名 · 开放式基金
    /** 获取开放式基金股票型基金排行 */
    public Object fundcPmKfjzg() {
        // Fund ranking paths carry a fixed fourth segment after the ranking key, so these methods
        // take no arguments. fundcPmKfjzg and fundcPmKfpm share that fourth segment and differ
        // only in the third.
        return get(lic("js", "pm", "kfjzg", "kfsjj_gpxjj_zsx"), null, null);
    }

    public Object fundcPmKfjzq() {
        return get(lic("js", "pm", "kfjzq", "kfsjj_hbxjj_hba"), null, null);
    }

    /** 获取分级基金分级母基金排名 */
    public Object fundcPmFbjz() {
        return get(lic("js", "pm", "fbjz", "kfsjj_fbqy_ctfj"), null, null);
    }

    /** 获取开放式基金股票型基金排行 */
    public Object fundcPmKfpm() {
        return get(lic("js", "pm", "kfpm", "kfsjj_gpxjj_zsx"), null, null);
    }

    /** 获取分级基金排名 */
    public Object fundcPmFbpm() {
        return get(lic("js", "pm", "fbpm", "kfsjj_fbqy_ctfj"), null, null);
    }

    /** 获取封闭式基金折溢价率 */
    public Object fundcPmFzyj() {
        return get(lic("js", "pm", "fzyj", "kfsjj_fjgs_wjzqx"), null, null);
    }

    // 基金分红 · 分红送配
    /** 获取开放式基金股票型基金分红送配 */
    public Object fundcJfKffh() {
        return get(lic("js", "jf", "kffh", "kfsjj_gpxjj_zsx"), null, null);
    }

    /** 获取封闭式基金封闭式基金分红送配 */
    public Object fundcJfFzfh() {
        return get(lic("js", "jf", "fzfh", "kfsjj_fjgs_wjzqx"), null, null);
    }

    // 基金规模 · 开放式基金
    /** 获取经转股后权益（份额） */
    public Object fundcGmKfgm() {
        return get(lic("js", "gm", "kfgm", "kfsjj_gpxjj_zsx"), null, null);
    }

    public Object fundcGmFbgm() {
        return get(lic("js", "gm", "fbgm", "kfsjj_fbqy_ctfj"), null, null);
    }

    /** 获取年可通货币基金规模 */
    public Object fundcGmFzgm() {
        return get(lic("js", "gm", "fzgm", "kfsjj_fjgs_wjzqx"), null, null);
    }

    // 基金配置 · 单个基金详细配置信息
    /** 获取 基金资产 该基金的资产总值及其历史变化 */
    public Object fundcOtherJjzc(String data) {
        // data is the only variable segment; when it is null or empty the request collapses to
        // /js/other/jjzc/<licence>.
        return get(lic("js", "other", "jjzc", data), null, null);
    }

    public Object fundcOtherZcbd(String data) {
        return get(lic("js", "other", "zcbd", data), null, null);
    }

    // 基金配置 · 代销渠道
    public Object fundcOtherDxjg() {
        // Fixed to the yh segment, so this variant takes no argument.
        return get(lic("js", "other", "dxjg", "yh"), null, null);
    }

    // 基金f10
    // 基金f10 · 基金信息
    /** 获取基金基础信息，基金交易规则，基金重仓股，前十大重仓持仓分析，分析指数等 */
    public Object fundf10All() {
        return get(lic("jj", "all"), null, null);
    }

    /** 获取最新津贴指数列表 （基于基金综合收益计算的现金流基准指数列表） */
    public Object fundf10Gzlb() {
        return get(lic("jj", "gzlb"), null, null);
    }

    /** 获取在跟踪什么指数（津贴指数成分与权重；基准差） */
    public Object fundf10Pzzzgz(String jjdm) {
        // jjdm is placed as the last segment before the licence; the jj methods without it request
        // paths with no fund-specific segment.
        return get(lic("jj", "pzzzgz", jjdm), null, null);
    }

    /** 获取最新年化收益波动 （基于基金交易综合利润计算的速转率） */
    public Object fundf10Hqzksjz(String jjdm) {
        return get(lic("jj", "hqzksjz", jjdm), null, null);
    }

    /** 获取基金业绩 跟踪指数业绩 滚动年化收益率 收益率统计图，更新至最新交易日 */
    public Object fundf10Jjyj(String jjdm) {
        return get(lic("jj", "jjyj", jjdm), null, null);
    }

    /** 获取基金个人标签，经理简介，基础信息，评分细则（专项：持仓结构信息） */
    public Object fundf10Jjfh(String jjdm) {
        return get(lic("jj", "jjfh", jjdm), null, null);
    }

    /** 获取最新简要信息 （基于基金综合收益计算的基金收益模型排名统计个人排名） */
    public Object fundf10Jjgm(String jjdm) {
        return get(lic("jj", "jjgm", jjdm), null, null);
    }

    /** 获取基金列表（基金；基金列表） */
    public Object fundf10Fbs() {
        return get(lic("jj", "fbs"), null, null);
    }

    // 基金f10 · 场内基金列表
    /** 获取全部机构基金交易列表，场内基金交易代码 */
    public Object fundf10Etf() {
        // etf and lof are parallel parameterless paths under jj.
        return get(lic("jj", "etf"), null, null);
    }

    /** 获取全部个人基金交易列表，场内基金交易代码 */
    public Object fundf10Lof() {
        return get(lic("jj", "lof"), null, null);
    }

    // 基金f10 · 基金详细信息
    /** 获取基金概况、基础信息，基金及基金管理机构信息 */
    public Object fundf10Jjgk(String jjdm) {
        return get(lic("jj", "jjgk", jjdm), null, null);
    }

    /** 获取近6个月的基金交易日的分类 */
    public Object fundf10Zrjl() {
        return get(lic("jj", "zrjl"), null, null);
    }

    // 基金f10 · 基金历史净值明细 (主页)
    /** 获取从成立至最近交易日的历史净值明细数据，不复权 */
    public Object fundf10Lsjz(String jjdm) {
        // No range query is sent, so any narrowing of the history has to happen on the returned
        // JSON.
        return get(lic("jj", "lsjz", jjdm), null, null);
    }

    // 基金f10 · 分红送配
    /** 获取现金分红，现金分红除权除息日 */
    public Object fundf10Fhps(String jjdm) {
        return get(lic("jj", "fhps", jjdm), null, null);
    }

    // 基金f10 · 阶段涨跌幅
    /** 获取基金历史净值涨跌幅、阶段涨跌幅 */
    public Object fundf10Jdtj(String jjdm) {
        return get(lic("jj", "jdtj", jjdm), null, null);
    }

    /** 获取近5年 基金季度度涨跌情况（末5日；年涨涨幅跌幅，更新至最近交易日） */
    public Object fundf10Jdzfmx(String jjdm) {
        return get(lic("jj", "jdzfmx", jjdm), null, null);
    }

    // 基金f10 · 基金持仓信息 · 全部股票交易
    /** 最新交易日信息 */
    public Object fundf10Gpcc(String jjdm) {
        return get(lic("jj", "gpcc", jjdm), null, null);
    }

    /** 债券持仓信息 */
    public Object fundf10Zqcc(String jjdm) {
        return get(lic("jj", "zqcc", jjdm), null, null);
    }

    // 基金f10 · 基金持仓信息 · 基金今日持仓分析
    /** 最新交易日信息 */
    public Object fundf10Hypz(String jjdm) {
        return get(lic("jj", "hypz", jjdm), null, null);
    }

    /** 最新交易日分析 */
    public Object fundf10Zcpz(String jjdm) {
        return get(lic("jj", "zcpz", jjdm), null, null);
    }

    // 基金f10 · 基金持仓分析基金资产分布 · 股票前十大规模分析
    /** 申报买入数量 */
    public Object fundf10Gmbd(String jjdm) {
        return get(lic("jj", "gmbd", jjdm), null, null);
    }

    /** 企业股东股东价格，重新评估市价/初始更新日以及新面积 */
    public Object fundf10Cyrjg(String jjdm) {
        return get(lic("jj", "cyrjg", jjdm), null, null);
    }

    // 多因子
    // 多因子 · 多因子信息
    /** 获取全部股票多因子信息 */
    public Object factorList() {
        // The factor group puts its category name second; symbol-based methods add the symbol as a
        // third segment.
        return get(lic("factor", "list"), null, null);
    }

    /** 多因子分类 */
    public Object factorCategories() {
        return get(lic("factor", "categories"), null, null);
    }

    // 多因子 · 估值因子
    /** 获取估值因子综合评级 市盈率、市净率、净利润率等指标的加权得分 */
    public Object factorValuation(String symbol) {
        return get(lic("factor", "valuation", symbol), null, null);
    }

    /** 多因子 · 质量因子 */
    public Object factorQuality(String symbol) {
        return get(lic("factor", "quality", symbol), null, null);
    }

    /** 获取成长因子综合评级 净利润增长率、主营收入增长率、每股收益增长率 */
    public Object factorGrowth(String symbol) {
        return get(lic("factor", "growth", symbol), null, null);
    }

    // 多因子 · 动量因子
    /** 获取动量因子及综合评级 相对强弱指数、MACD差离值、近20及近3月日收益率等 */
    public Object factorMomentum(String symbol) {
        return get(lic("factor", "momentum", symbol), null, null);
    }

    // 多因子 · 资金因子
    /** 获取资金因子综合评级 主力资金流入流出情况，换手率等 */
    public Object factorCapital(String symbol) {
        return get(lic("factor", "capital", symbol), null, null);
    }

    // 多因子 · 信号因子
    /** 获取信号因子值综合 MA、KDJ、BOLL和成交量等进行综合打分 */
    public Object factorSignal(String symbol) {
        return get(lic("factor", "signal", symbol), null, null);
    }

    /** 多因子 · 风险因子综合评级 历史涨停次数，年报问询函等 */
    public Object factorRisk(String symbol) {
        return get(lic("factor", "risk", symbol), null, null);
    }

    // 多因子 · 股息因子
    /** 获取股息因子综合评级 每股股利、股利支付率、预测三大因子的加权得分 */
    public Object factorDividend(String symbol) {
        return get(lic("factor", "dividend", symbol), null, null);
    }

    // 多因子 · 规模因子
    /** 获取规模因子综合评级 总市值、流通市值等 */
    public Object factorScale(String symbol) {
        return get(lic("factor", "scale", symbol), null, null);
    }

    // 多因子 · 情绪因子
    /** 获取情绪因子综合评级 新闻热度、北向资金偏好等 */
    public Object factorSentiment(String symbol) {
        return get(lic("factor", "sentiment", symbol), null, null);
    }

    /** 多因子 · 全因子综合 */
    public Object factorAll(String symbol) {
        return get(lic("factor", "all", symbol), null, null);
    }

    /** 获取全因子综合评级、排名、等级 */
    public Object factorRank(String date) {
        // The date is sent as a path segment, not through TimeRangeQuery.
        return get(lic("factor", "rank", date), null, null);
    }

    /** 多因子 · 因子排行 */
    public Object factorTop(String date, String limit) {
        // Here limit is a String path segment after the date, not the lt query value used by
        // stockLatest. Because get drops nulls, a null date with a non-null limit moves the limit
        // into the date's position.
        return get(lic("factor", "top", date, limit), null, null);
    }

    /** 多因子 · 因子历史分析 */
    public Object factorHistory(String symbol, String limit) {
        // Same two-segment layout as factorTop, with the symbol in the first position; a null
        // symbol shifts limit forward in the same way.
        return get(lic("factor", "history", symbol, limit), null, null);
    }

    /** 多因子 · 因子分位排名 */
    public Object factorPercentile(String symbol, String limit) {
        // Follows factorHistory's segment order: symbol, then limit, then the licence.
        return get(lic("factor", "percentile", symbol, limit), null, null);
    }

    private static String periodOr(String period) {
        // Only null and the empty string fall back to d; whitespace or any other value is passed
        // through unchanged.
        return period != null && !period.isEmpty() ? period : "d";
    }

    private static String adjustOr(String adjust) {
        // Same rule as periodOr, with n as the default; nothing here checks the value against n, f
        // or b.
        return adjust != null && !adjust.isEmpty() ? adjust : "n";
    }
}

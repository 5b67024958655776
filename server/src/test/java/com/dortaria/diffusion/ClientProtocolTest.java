/*
 * Exercises topic adding and setting, subscription, fetch, topic views, removal, JSON patches,
 * time series and session reconnection through TestClient connections to a running server. Most
 * tests use the shared server of SharedServerTest; those that need other settings start a
 * TestServer of their own in a temporary directory. The helpers set and addAndSet send
 * unconditional updates, and fetch turns a fetch query into a list of "path=value" strings.
 * TopicStream rebuilds the values a subscriber is pushed, applying binary deltas to the last value
 * held for each topic id, so tests compare plain strings. Tests that wait on the server poll fetch
 * until a deadline, then assert.
 */
package com.dortaria.diffusion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.api.internal.topic.TopicAddConstraintFailureException;
import com.dortaria.diffusion.client.features.TimeSeries.Event;
import com.dortaria.diffusion.client.features.TimeSeries.EventMetadata;
import com.dortaria.diffusion.client.features.control.topics.TopicControl.AddTopicResult;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.commands.TopicSelectionRequest;
import com.dortaria.diffusion.command.commands.control.client.SubscriptionRequest;
import com.dortaria.diffusion.command.commands.control.topics.RemoveTopicsRequest;
import com.dortaria.diffusion.command.commands.control.topics.TopicAddRequest;
import com.dortaria.diffusion.command.commands.fetch.FetchQuery;
import com.dortaria.diffusion.command.commands.fetch.FetchQueryResult;
import com.dortaria.diffusion.command.commands.fetch.FetchRange;
import com.dortaria.diffusion.command.commands.fetch.FetchTopicResult;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.comms.connection.response.ResponseCode;
import com.dortaria.diffusion.constraints.NoValue;
import com.dortaria.diffusion.constraints.Unconstrained;
import com.dortaria.diffusion.data.TimeSeriesTopicImpl;
import com.dortaria.diffusion.datatype.BinaryDelta;
import com.dortaria.diffusion.datatype.Bytes;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.DeltaType;
import com.dortaria.diffusion.datatype.impl.DataTypesImpl;
import com.dortaria.diffusion.datatype.impl.TopicTypeToDataType;
import com.dortaria.diffusion.datatype.json.JSON;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.message.ClientTopicMessage;
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.ServiceMessage;
import com.dortaria.diffusion.timeseries.query.RangeQueryParameters;
import com.dortaria.diffusion.timeseries.query.RangeQueryRequest;
import com.dortaria.diffusion.timeseries.update.TimeSeriesAppendRequest;
import com.dortaria.diffusion.timeseries.update.TimeSeriesEditRequest;
import com.dortaria.diffusion.topics.details.TopicSpecificationImpl;
import com.dortaria.diffusion.topics.info.TopicSpecificationInfo;
import com.dortaria.diffusion.topics.update.conditional.AddAndSetTopicRequest;
import com.dortaria.diffusion.topics.update.conditional.ApplyJSONPatchRequest;
import com.dortaria.diffusion.topics.update.conditional.SetTopicRequest;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.topics.views.NamedTopicViewSpecification;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/**
 * The client protocol's topic, update and time series services, through the started server over
 * WebSocket connections.
 */
class ClientProtocolTest extends SharedServerTest {

    /**
     * The message type of a topic message whose body is a binary delta on the topic's last value;
     * TopicStream applies such bodies to the stored value and treats any other type as a whole
     * value.
     */
    private static final byte TOPIC_DELTA = 5;
    /**
     * One data types instance serves every helper and test, so values are converted the same way
     * when written and when read back.
     */
    private static final DataTypesImpl TYPES = new DataTypesImpl();
    /**
     * Maps a topic type, taken from a subscription notification or a fetch result, to the data
     * type that reads that topic's values.
     */
    private static final TopicTypeToDataType BY_TOPIC_TYPE = new TopicTypeToDataType(TYPES);

    /**
     * Serializes a value with its data type, then wraps the bytes as IBytes, the form that the
     * update and time series requests take.
     */
    private static <V> IBytes bytes(DataType<V> type, V value) {
        return IBytes.toIBytes(type.toBytes(value));
    }

    /**
     * Sends an unconstrained set, so the update applies whatever the topic's current value. A
     * refusal surfaces as an exception from request, which the missing-topic test relies on.
     */
    private static <V> void set(TestClient client, String path, TopicType topicType, DataType<V> type, V value)
        throws Exception {
        client.request(CommonServices.SET_TOPIC, new SetTopicRequest(path, topicType, bytes(type, value), Unconstrained.get()));
    }

    /**
     * Asserts CREATED, so a test fails here if the server answers anything else, for example when
     * a topic with the same path already exists on the shared server.
     */
    private static <V> void addAndSet(TestClient client, String path, TopicSpecification specification, DataType<V> type,
        V value) throws Exception {
        assertEquals(AddTopicResult.CREATED, client.request(CommonServices.ADD_AND_SET_TOPIC,
            new AddAndSetTopicRequest(path, specification, bytes(type, value), Unconstrained.get())));
    }

    /**
     * @return the topics a selector selects, each as "path=value", the value read by its data type
     */
    private static List<String> fetch(TestClient client, String selector) throws Exception {
        // Keeps the server's order of results; unlike TopicStream.next, nothing here sorts them.
        final List<String> result = new ArrayList<>();
        // The first two Integer.MAX_VALUE values are the count and size limits, as the paging test
        // shows by passing its own there; left at their largest, they let every selected topic
        // come back in one answer. The paging test passes false where this passes true and checks
        // paths only.
        for (FetchTopicResult topic : client.request(CommonServices.FETCH_QUERY, new FetchQuery(selector,
            FetchRange.UNBOUNDED, EnumSet.allOf(TopicType.class), true, false, false, false, Integer.MAX_VALUE,
            Integer.MAX_VALUE, Integer.MAX_VALUE, 0)).getResults()) {
            // Each result's topic type picks the data type that reads its value, so topics of
            // different types print correctly in one answer, for example "b/y=7" for an int64
            // topic.
            result.add(topic.getPath() + "=" + read(BY_TOPIC_TYPE.get(topic.getType()), topic.getValue()));
        }
        return result;
    }

    private static Object read(DataType<?> type, Bytes bytes) throws Exception {
        final Object value = type.readValue(bytes);
        // A JSON value becomes its JSON text so it matches expected strings such as {"n":1}; any
        // other value is printed by the callers' string concatenation.
        return value instanceof JSON json ? json.toJsonString() : value;
    }

    /**
     * The topics a session subscribes to and their values, as the server pushes them: a
     * subscription notification for each topic, then its value, then each update as a value or as
     * a binary delta on the last value.
     */
    private static final class TopicStream {
        /**
         * Subscription details by topic id, filled from each subscription notification; a topic
         * message for an id not recorded here would fail with a null pointer when its type is
         * looked up.
         */
        private final Map<Integer, TopicSpecificationInfo> topics = new HashMap<>();
        /**
         * The last full value of each topic, kept because a delta body can only be applied to the
         * value before it.
         */
        private final Map<Integer, Bytes> values = new HashMap<>();
        /** The message type of each value or delta that came, in turn. */
        private final List<Byte> messageTypes = new ArrayList<>();

        /**
         * @return the next values that come to a client, each as "path=value", the value read by
         *         its data type
         */
        List<String> next(TestClient client, int count) throws Exception {
            final List<String> result = new ArrayList<>();
            // Only topic messages count toward count; notifications are absorbed along the way, so
            // one call may read more messages than it returns.
            while (result.size() < count) {
                final Message message = client.nextMessage(10);
                // A topic's subscription notification has to come before its first value, since it
                // carries the path and topic type that reading the value needs.
                if (message instanceof ServiceMessage notification &&
                    notification.getServiceId() == CommonServices.NOTIFY_SUBSCRIPTION.getID()) {
                    final TopicSpecificationInfo info = TestClient.read(CommonServices.NOTIFY_SUBSCRIPTION, notification);
                    topics.put(info.getTopicId(), info);
                }
                else if (message instanceof ClientTopicMessage topicMessage) {
                    final int id = topicMessage.getTopicId();
                    messageTypes.add(topicMessage.getMessageType());
                    // The data type comes from the notification recorded for this id, so topics of
                    // different types decode correctly in one stream.
                    final DataType<?> type = BY_TOPIC_TYPE.get(topics.get(id).getSpecification().getType());
                    final DeltaType<Bytes, BinaryDelta> deltas = type.serializedBinaryDeltaType();
                    // A delta body is applied to the stored value through the data type's binary
                    // delta type. Any other body replaces the stored value, as for a topic's first
                    // value, which has nothing earlier to build on.
                    values.put(id, topicMessage.getMessageType() == TOPIC_DELTA ?
                        deltas.apply(values.get(id), deltas.readDelta(topicMessage.getBody())) : topicMessage.getBody());
                    result.add(topics.get(id).getPath() + "=" + read(type, values.get(id)));
                }
                else {
                    // Any other message, such as a service message for another service, fails the
                    // test; tests that expect one read it directly with nextMessage.
                    throw new AssertionError("unexpected " + message);
                }
            }
            // Sorting makes the result independent of the order in which the server pushes
            // different topics; because '/' sorts before '=', "dq/k=k" comes before "dq=p".
            Collections.sort(result);
            return result;
        }
    }

    /**
     * Two topics are added without a value and one with a value, so the subscriber's first three
     * values cover both routes; a second batch of sets then arrives as updates on the same stream.
     */
    @Test
    void topicsOfThreeTypesAddedAndSetReachASelectorSubscriberWithTheirValuesThenUpdates() throws Exception {
        // admin connects with credentials to add and set topics; the subscriber connects without
        // credentials and only subscribes.
        try (TestClient admin = TestClient.connect(server.port(0), "admin", "password");
             TestClient subscriber = TestClient.connect(server.port(0))) {
            assertEquals(AddTopicResult.CREATED, admin.request(CommonServices.TOPIC_ADD,
                new TopicAddRequest("a/string", new TopicSpecificationImpl(TopicType.STRING))));
            assertEquals(AddTopicResult.CREATED, admin.request(CommonServices.TOPIC_ADD,
                new TopicAddRequest("a/json", new TopicSpecificationImpl(TopicType.JSON))));
            addAndSet(admin, "a/int64", new TopicSpecificationImpl(TopicType.INT64), TYPES.int64(), 1L);
            // Adding a/string again with a different type is refused with INCOMPATIBLE_TOPIC, and
            // the STRING topic stays, as the later "a/string=one" shows.
            assertEquals(ErrorReasonException.INCOMPATIBLE_TOPIC.getReasonCode(), assertThrows(ErrorReasonException.class,
                () -> admin.request(CommonServices.TOPIC_ADD, new TopicAddRequest("a/string",
                    new TopicSpecificationImpl(TopicType.JSON)))).getErrorReason().getReasonCode());
            set(admin, "a/string", TopicType.STRING, TYPES.string(), "one");
            set(admin, "a/json", TopicType.JSON, TYPES.json(), TYPES.json().fromJsonString("{\"n\":1}"));

            // ?a// selects the three topics under a, so next stops after three values, sorted as
            // int64, json, string.
            subscriber.request(CommonServices.SUBSCRIBE, new TopicSelectionRequest("?a//", ""));
            final TopicStream stream = new TopicStream();
            assertEquals(List.of("a/int64=1", "a/json={\"n\":1}", "a/string=one"), stream.next(subscriber, 3));

            set(admin, "a/string", TopicType.STRING, TYPES.string(), "two");
            set(admin, "a/json", TopicType.JSON, TYPES.json(), TYPES.json().fromJsonString("{\"n\":2}"));
            set(admin, "a/int64", TopicType.INT64, TYPES.int64(), 2L);
            // The same stream is reused, so the updates decode against the values it already
            // holds, whether they arrive whole or as deltas.
            assertEquals(List.of("a/int64=2", "a/json={\"n\":2}", "a/string=two"), stream.next(subscriber, 3));
        }
    }

    @Test
    void anUpdateReachesASubscriberAsADeltaOnlyWhereTheDeltaIsShorterThanTheValue() throws Exception {
        // The text is long, so a one-character change yields a delta much shorter than the whole
        // value.
        final String text = "a value long enough for a delta to be worth sending";
        try (TestClient admin = TestClient.connect(server.port(0), "admin", "password");
             TestClient subscriber = TestClient.connect(server.port(0))) {
            addAndSet(admin, "delta/s", new TopicSpecificationImpl(TopicType.STRING), TYPES.string(), text);
            subscriber.request(CommonServices.SUBSCRIBE, new TopicSelectionRequest("delta/s", ""));
            final TopicStream stream = new TopicStream();
            // The first value arrives whole, since the subscriber holds no earlier value for the
            // topic.
            assertEquals(List.of("delta/s=" + text), stream.next(subscriber, 1));
            // One byte changes; then one is added at the end, which changes the length at the start too.
            for (String value : List.of(text.replace("long", "song"), text.replace("long", "song") + "!")) {
                set(admin, "delta/s", TopicType.STRING, TYPES.string(), value);
                assertEquals(List.of("delta/s=" + value), stream.next(subscriber, 1));
            }
            // The recorded types show the initial value and the last update arriving whole, and
            // only the one-byte change arriving as a delta.
            assertEquals(List.of((byte) 4, TOPIC_DELTA, (byte) 4), stream.messageTypes);
        }
    }

    /**
     * The topic is selected three ways: twice/a and ?twice// in the subscriber's default scope,
     * and twice/a again in a scope named other, added by the admin through subscription control.
     */
    @Test
    void aTopicSelectedTwiceIsSubscribedOnceUntilTheLastScopeThatSelectsItIsUnsubscribed() throws Exception {
        try (TestClient admin = TestClient.connect(server.port(0), "admin", "password");
             TestClient subscriber = TestClient.connect(server.port(0))) {
            addAndSet(admin, "twice/a", new TopicSpecificationImpl(TopicType.STRING), TYPES.string(), "a");
            // The subscriber's own session id lets the admin session subscribe and unsubscribe it.
            final InternalSessionId id = subscriber.response().getSessionId();
            subscriber.request(CommonServices.SUBSCRIBE, new TopicSelectionRequest("twice/a", ""));
            subscriber.request(CommonServices.SUBSCRIBE, new TopicSelectionRequest("?twice//", ""));
            admin.request(CommonServices.SUBSCRIBE_CONTROL, new SubscriptionRequest(id, "twice/a", "other"));
            set(admin, "twice/a", TopicType.STRING, TYPES.string(), "b");
            final TopicStream stream = new TopicStream();
            // Exactly two values arrive, the initial one and the update, despite three selections;
            // a duplicate initial value would have made the pair twice/a=a twice.
            assertEquals(List.of("twice/a=a", "twice/a=b"), stream.next(subscriber, 2));

            // The plain twice/a selection in the default scope is never removed by name. Removing
            // ?twice// from that scope and twice/a from other is enough for the next message the
            // subscriber reads to be an unsubscription notification.
            admin.request(CommonServices.UNSUBSCRIBE_CONTROL, new SubscriptionRequest(id, "?twice//", ""));
            admin.request(CommonServices.UNSUBSCRIBE_CONTROL, new SubscriptionRequest(id, "twice/a", "other"));
            assertEquals(CommonServices.NOTIFY_UNSUBSCRIPTION.getID(),
                ((ServiceMessage) subscriber.nextMessage(10)).getServiceId());
        }
    }

    @Test
    void aSelectorOfDescendantsOnlyNeitherReplacesNorWhollyRemovesOneThatAlsoSelectsTheirParent() throws Exception {
        try (TestClient admin = TestClient.connect(server.port(0), "admin", "password");
             TestClient both = TestClient.connect(server.port(0));
             TestClient parent = TestClient.connect(server.port(0))) {
            // both holds >dq// and then >dq/. The second, which selects only descendants, must not
            // replace the first, so both still gets dq as well as dq/k.
            both.request(CommonServices.SUBSCRIBE, new TopicSelectionRequest(">dq//", ""));
            both.request(CommonServices.SUBSCRIBE, new TopicSelectionRequest(">dq/", ""));
            // parent removes >dq/ from what ?dq// selected, which drops the descendants but keeps
            // dq itself, so parent gets only dq's value.
            parent.request(CommonServices.SUBSCRIBE, new TopicSelectionRequest("?dq//", ""));
            parent.request(CommonServices.UNSUBSCRIBE, new TopicSelectionRequest(">dq/", ""));
            // The topics are added after the subscriptions, so their values reach the subscribers
            // as the topics appear.
            addAndSet(admin, "dq/k", new TopicSpecificationImpl(TopicType.STRING), TYPES.string(), "k");
            addAndSet(admin, "dq", new TopicSpecificationImpl(TopicType.STRING), TYPES.string(), "p");

            // Each client gets its own TopicStream, since a stream's maps hold only what one
            // client has received.
            assertEquals(List.of("dq/k=k", "dq=p"), new TopicStream().next(both, 2));
            assertEquals(List.of("dq=p"), new TopicStream().next(parent, 1));
        }
    }

    @Test
    void fetchBySelectorAnswersTheSelectedTopicsWithTheirValues() throws Exception {
        try (TestClient admin = TestClient.connect(server.port(0), "admin", "password");
             TestClient other = TestClient.connect(server.port(0))) {
            // other connects without credentials and still fetches the values the admin set.
            addAndSet(admin, "b/x", new TopicSpecificationImpl(TopicType.STRING), TYPES.string(), "x");
            addAndSet(admin, "b/y", new TopicSpecificationImpl(TopicType.INT64), TYPES.int64(), 7L);
            // bb shares the prefix b but is not under b/, so ?b// leaves it out.
            addAndSet(admin, "bb", new TopicSpecificationImpl(TopicType.STRING), TYPES.string(), "not selected");

            assertEquals(List.of("b/x=x", "b/y=7"), fetch(other, "?b//"));
        }
    }

    @Test
    void aFetchPageLimitedInSizeEndsAtTheFirstTopicThatDoesNotFitFromEitherEnd() throws Exception {
        try (TestClient admin = TestClient.connect(server.port(0), "admin", "password")) {
            // The middle path has 40 b characters, enough for its entry to overflow the 62-byte
            // budget wherever the page starts.
            for (String path : List.of("page/a", "page/" + "b".repeat(40), "page/c")) {
                admin.request(CommonServices.TOPIC_ADD, new TopicAddRequest(path, new TopicSpecificationImpl(TopicType.STRING)));
            }
            // 62 bytes hold the result's 26 and 18 for each short path, not 57 for the long one.
            for (int limit : new int[] {Integer.MAX_VALUE, -Integer.MAX_VALUE}) {
                // A positive limit pages from the first topic and a negative one from the last.
                // From the front, page/a brings the total to 44, and the long path would make 101,
                // so the page stops there even though page/c would still fit at 62. From the back,
                // page/c is taken and the long path stops the page the same way.
                final FetchQueryResult page = admin.request(CommonServices.FETCH_QUERY, new FetchQuery("?page//",
                    FetchRange.UNBOUNDED, EnumSet.allOf(TopicType.class), false, false, false, false, limit, 62,
                    Integer.MAX_VALUE, 0));
                assertEquals(List.of(limit > 0 ? "page/a" : "page/c"),
                    page.getResults().stream().map(FetchTopicResult::getPath).toList());
                // hasMore is true both ways, because a topic was left out each time.
                assertEquals(true, page.hasMore());
            }
        }
    }

    @Test
    void fetchOfTopicViewsAnswersTheirReferenceTopicsWithTheSourceValues() throws Exception {
        final TopicSpecification json = new TopicSpecificationImpl(TopicType.JSON);
        try (TestClient admin = TestClient.connect(server.port(0), "admin", "password")) {
            addAndSet(admin, "vs/a", json, TYPES.json(), TYPES.json().fromJsonString("{\"k\":\"x\"}"));
            addAndSet(admin, "vs/b", json, TYPES.json(), TYPES.json().fromJsonString("{\"k\":\"y\"}"));
            // Each pair is a view name and its specification. vc keeps the source path from its
            // second segment, so vs/a becomes vc/a; vk names by the value's /k scalar, so vs/a
            // becomes vk/x.
            for (String[] view : new String[][] {
                {"vc", "map ?vs// to vc/<path(1)>"}, {"vk", "map ?vs// to vk/<scalar(/k)>"}}) {
                // An empty error list means the server accepted the view.
                assertEquals(List.of(), admin.request(CommonServices.CREATE_TOPIC_VIEW,
                    new NamedTopicViewSpecification(view[0], view[1])).getErrors());
            }

            // Fetching the view topics gives the source values unchanged, under the new paths.
            assertEquals(List.of("vc/a={\"k\":\"x\"}", "vc/b={\"k\":\"y\"}"), fetch(admin, "?vc//"));
            assertEquals(List.of("vk/x={\"k\":\"x\"}", "vk/y={\"k\":\"y\"}"), fetch(admin, "?vk//"));
        }
    }

    @Test
    void aThrottledViewPassesOneUpdateAPeriodThenTheLatestHeldBack() throws Exception {
        try (TestClient admin = TestClient.connect(server.port(0), "admin", "password");
             TestClient subscriber = TestClient.connect(server.port(0))) {
            addAndSet(admin, "th/a", new TopicSpecificationImpl(TopicType.STRING), TYPES.string(), "1");
            // The view passes at most one update per second to thv/a.
            assertEquals(List.of(), admin.request(CommonServices.CREATE_TOPIC_VIEW, new NamedTopicViewSpecification(
                "th", "map ?th// to thv/<path(1)> throttle to 1 update every 1 seconds")).getErrors());
            subscriber.request(CommonServices.SUBSCRIBE, new TopicSelectionRequest("?thv//", ""));
            final TopicStream stream = new TopicStream();
            // The subscriber first gets the view topic's current value, 1.
            assertEquals(List.of("thv/a=1"), stream.next(subscriber, 1));

            for (String value : List.of("2", "3", "4")) {
                set(admin, "th/a", TopicType.STRING, TYPES.string(), value);
            }
            // Of the three quick sets, 2 passes in the current period, and 3 is held back and then
            // replaced by 4. 4 arrives once the next period allows it, so 3 never reaches the
            // subscriber.
            assertEquals(List.of("thv/a=2", "thv/a=4"), stream.next(subscriber, 2));
        }
    }

    @Test
    void aViewMappingByAValueKeepsTheTopicOfTheLatestValueOrOfEachWhenItPreservesTopics() throws Exception {
        try (TestClient admin = TestClient.connect(server.port(0), "admin", "password")) {
            addAndSet(admin, "pt/a", new TopicSpecificationImpl(TopicType.JSON), TYPES.json(),
                TYPES.json().fromJsonString("{\"k\":\"x\"}"));
            // pt preserves topics, so it keeps a view topic for every /k value the source has had;
            // pn keeps only the topic for the latest value.
            for (String[] view : new String[][] {
                {"pt", "map ?pt// to ptv/<scalar(/k)> preserve topics"}, {"pn", "map ?pt// to pnv/<scalar(/k)>"}}) {
                assertEquals(List.of(), admin.request(CommonServices.CREATE_TOPIC_VIEW,
                    new NamedTopicViewSpecification(view[0], view[1])).getErrors());
            }
            for (String value : List.of("y", "z")) {
                set(admin, "pt/a", TopicType.JSON, TYPES.json(), TYPES.json().fromJsonString("{\"k\":\"" + value + "\"}"));
            }

            // After /k goes from x to y to z, ptv has a topic for each of x, y and z, while pnv
            // has only z; the selector *p.v// covers both view trees.
            final List<String> expected = List.of("pnv/z={\"k\":\"z\"}",
                "ptv/x={\"k\":\"x\"}", "ptv/y={\"k\":\"y\"}", "ptv/z={\"k\":\"z\"}");
            // The views follow the source after the sets return, so the loop polls for up to 5
            // seconds until the fetch matches.
            for (long end = System.currentTimeMillis() + 5000;
                !fetch(admin, "*p.v//").equals(expected) && System.currentTimeMillis() < end;) {
                Thread.sleep(50);
            }
            // The extra 200 ms lets any late change show, so the final assertion also fails if a
            // topic appears or goes after the first match.
            Thread.sleep(200);
            assertEquals(expected, fetch(admin, "*p.v//"));
        }
    }

    @Test
    void aViewTopicNamedByAScalarAndByAnAncestorsScalarGoesWhenItsOwnScalarDoes() throws Exception {
        final TopicSpecification json = new TopicSpecificationImpl(TopicType.JSON);
        try (TestClient admin = TestClient.connect(server.port(0), "admin", "password")) {
            addAndSet(admin, "fs", json, TYPES.json(), TYPES.json().fromJsonString("{\"n\":\"N\"}"));
            addAndSet(admin, "fs/a", json, TYPES.json(), TYPES.json().fromJsonString("{\"k\":\"x\"}"));
            assertEquals(List.of(), admin.request(CommonServices.CREATE_TOPIC_VIEW, new NamedTopicViewSpecification(
                "fs", "map ?fs// to fsv/<scalar(/k)>/<scalar(/n, 0)>")).getErrors());
            // The view path takes x from fs/a's own /k and N from the /n of fs, the topic above
            // it, giving fsv/x/N.
            assertEquals(List.of("fsv/x/N={\"k\":\"x\"}"), fetch(admin, "?fsv//"));

            set(admin, "fs/a", TopicType.JSON, TYPES.json(), TYPES.json().fromJsonString("{\"j\":\"x\"}"));
            // The new value of fs/a has no /k, and the test expects the view topic to go; the loop
            // waits up to 5 seconds for the fetch to come back empty.
            for (long end = System.currentTimeMillis() + 5000;
                !fetch(admin, "?fsv//").isEmpty() && System.currentTimeMillis() < end;) {
                Thread.sleep(50);
            }
            assertEquals(List.of(), fetch(admin, "?fsv//"));
        }
    }

    @Test
    void anExpandedItemWhoseKeyPointerFindsNoScalarIsNamedByItsPlaceAndKeepsItsValue() throws Exception {
        try (TestClient admin = TestClient.connect(server.port(0), "admin", "password")) {
            // The first item's /id is an object rather than a scalar, while the second item's is
            // "b".
            addAndSet(admin, "ep/a", new TopicSpecificationImpl(TopicType.JSON), TYPES.json(), TYPES.json()
                .fromJsonString("{\"items\":[{\"id\":{\"n\":1},\"v\":1},{\"id\":\"b\",\"v\":2}]}"));
            assertEquals(List.of(), admin.request(CommonServices.CREATE_TOPIC_VIEW, new NamedTopicViewSpecification(
                "ep", "map ?ep// to epv/<path(1)>/<expand(/items, /id)>")).getErrors());

            // So the first item's topic is named by its index 0 and the second by its key b, each
            // keeping its whole item as its value.
            assertEquals(List.of("epv/a/0={\"id\":{\"n\":1},\"v\":1}", "epv/a/b={\"id\":\"b\",\"v\":2}"),
                fetch(admin, "?epv//"));
        }
    }

    @Test
    void anInsertAtAKeyOfAScalarLeavesTheValueAsItIs() throws Exception {
        final TopicSpecification json = new TopicSpecificationImpl(TopicType.JSON);
        try (TestClient admin = TestClient.connect(server.port(0), "admin", "password")) {
            addAndSet(admin, "io/a", json, TYPES.json(), TYPES.json().fromJsonString("{\"id\":\"v\"}"));
            addAndSet(admin, "in/a", json, TYPES.json(), TYPES.json().fromJsonString("{\"a\":5}"));
            // The insert would place io/a's /id under /a/k of in/a, but /a there holds the scalar
            // 5, so the view value stays {"a":5}.
            assertEquals(List.of(), admin.request(CommonServices.CREATE_TOPIC_VIEW, new NamedTopicViewSpecification(
                "in", "map ?in// to inv/<path(1)> insert io/<path(1)> key '/id' at '/a/k'")).getErrors());

            assertEquals(List.of("inv/a={\"a\":5}"), fetch(admin, "?inv//"));
        }
    }

    @Test
    void aCalculationAppliesOperatorsOfOneRankFromTheLeftAndTheHigherRankFirst() throws Exception {
        try (TestClient admin = TestClient.connect(server.port(0), "admin", "password")) {
            addAndSet(admin, "ca/a", new TopicSpecificationImpl(TopicType.JSON), TYPES.json(),
                TYPES.json().fromJsonString("{\"a\":8,\"b\":4,\"c\":2}"));
            // With a=8, b=4 and c=2: "/a - /b + /c" is (8-4)+2 = 6, "/a / /b * /c" is (8/4)*2 = 4,
            // and "(/a - /b * /c)" is 8-(4*2) = 0, matching the expected r, q and s.
            assertEquals(List.of(), admin.request(CommonServices.CREATE_TOPIC_VIEW, new NamedTopicViewSpecification(
                "ca", "map ?ca// to cav/<path(1)> process {set(/r, calc \"/a - /b + /c\"); "
                    + "set(/q, calc \"/a / /b * /c\"); set(/s, calc \"(/a - /b * /c)\")}")).getErrors());

            assertEquals(List.of("cav/a={\"a\":8,\"b\":4,\"c\":2,\"r\":6,\"q\":4,\"s\":0}"), fetch(admin, "?cav//"));
        }
    }

    @Test
    void aProcessSetsAStringHoldingAQuoteAsItIs() throws Exception {
        try (TestClient admin = TestClient.connect(server.port(0), "admin", "password")) {
            // The source string is say "hi" with its quotes; both set forms, with and without the
            // format clause, must copy it unchanged, quotes still escaped in the JSON.
            addAndSet(admin, "qs/a", new TopicSpecificationImpl(TopicType.JSON), TYPES.json(),
                TYPES.json().fromJsonString("{\"s\":\"say \\\"hi\\\"\"}"));
            assertEquals(List.of(), admin.request(CommonServices.CREATE_TOPIC_VIEW, new NamedTopicViewSpecification(
                "qs", "map ?qs// to qsv/<path(1)> process {set(/c, scalar /s); "
                    + "set(/f, scalar /s format \"type=string\")}")).getErrors());

            assertEquals(List.of("qsv/a={\"s\":\"say \\\"hi\\\"\",\"c\":\"say \\\"hi\\\"\",\"f\":\"say \\\"hi\\\"\"}"),
                fetch(admin, "?qsv//"));
        }
    }

    @Test
    void updatesAndRangeQueriesOfAMissingTopicAnswerMissingTopicAndAnUnmetConstraintItsReason() throws Exception {
        try (TestClient admin = TestClient.connect(server.port(0), "admin", "password")) {
            addAndSet(admin, "m/set", new TopicSpecificationImpl(TopicType.STRING), TYPES.string(), "set");
            // Each request names a topic that was never added: a set, an empty JSON patch and a
            // range query each answer MISSING_TOPIC.
            for (Executable request : List.<Executable>of(
                () -> set(admin, "m/missing", TopicType.STRING, TYPES.string(), "x"),
                () -> admin.request(CommonServices.APPLY_JSON_PATCH,
                    new ApplyJSONPatchRequest("m/missing", "[]", Unconstrained.get())),
                () -> admin.request(CommonServices.RANGE_QUERY,
                    new RangeQueryRequest("m/missing", RangeQueryParameters.DEFAULT_RANGE_QUERY)))) {
                assertEquals(ErrorReasonException.MISSING_TOPIC,
                    assertThrows(ErrorReasonException.class, request).getErrorReason());
            }
            // m/set holds a value, so the NoValue constraint is not met and the set is refused
            // with UNSATISFIED_CONSTRAINT.
            assertEquals(TopicAddConstraintFailureException.UNSATISFIED_CONSTRAINT, assertThrows(
                ErrorReasonException.class, () -> admin.request(CommonServices.SET_TOPIC, new SetTopicRequest(
                    "m/set", TopicType.STRING, bytes(TYPES.string(), "y"), NoValue.get()))).getErrorReason());
        }
    }

    @Test
    void removeBySelectorRemovesTheSelectedTopicsOnly() throws Exception {
        try (TestClient admin = TestClient.connect(server.port(0), "admin", "password")) {
            addAndSet(admin, "r/a/1", new TopicSpecificationImpl(TopicType.STRING), TYPES.string(), "1");
            addAndSet(admin, "r/a/2", new TopicSpecificationImpl(TopicType.INT64), TYPES.int64(), 2L);
            addAndSet(admin, "r/b", new TopicSpecificationImpl(TopicType.STRING), TYPES.string(), "b");

            // ?r/a// selects r/a/1 and r/a/2, so the answer is 2; r/a itself was never added, and
            // r/b is untouched.
            assertEquals(2, admin.request(CommonServices.TOPIC_REMOVAL, new RemoveTopicsRequest("?r/a//")));
            assertEquals(List.of("r/b=b"), fetch(admin, "?r//"));
        }
    }

    /**
     * A server of its own, whose removal manager samples topics and sessions every 200 ms rather
     * than every 5 and 10 s.
     */
    @Test
    void aTopicToGoWhenItsSessionClosesGoesThenAndOneWhoseSessionStaysIsKept(@TempDir Path home) throws Exception {
        final TopicSpecification string = new TopicSpecificationImpl(TopicType.STRING);
        // Both removal sampling periods become 200 ms. The properties are set just before
        // own.start() and cleared in finally, even if start fails, because system properties are
        // shared by everything in the JVM.
        final String[] sampling = {"diffusion.topic.removal.sample.millis", "diffusion.topic.removal.session.sample.millis"};
        try (TestServer own = new TestServer(home)) {
            try {
                for (String property : sampling) {
                    System.setProperty(property, "200");
                }
                own.start();
            }
            finally {
                for (String property : sampling) {
                    System.clearProperty(property);
                }
            }
            try (TestClient admin = TestClient.connect(own.port(0), "admin", "password")) {
                // owner closes at the end of this block, which meets the REMOVAL condition of
                // p/closes.
                try (TestClient owner = TestClient.connect(own.port(0), "admin", "password")) {
                    addAndSet(owner, "p/closes", string.withProperty("REMOVAL", "when this session closes"),
                        TYPES.string(), "c");
                }
                // p/stays is to go only when no session has principal admin, and the admin session
                // stays open throughout, so it must be kept.
                addAndSet(admin, "p/stays", string.withProperty("REMOVAL", "when no session has '$Principal is \"admin\"'"),
                    TYPES.string(), "s");
                // Polls for up to 10 seconds until only one topic remains under p, then waits 500
                // ms more, so a late removal of p/stays would still fail the assertion.
                for (long end = System.currentTimeMillis() + 10000;
                    fetch(admin, "?p//").size() > 1 && System.currentTimeMillis() < end;) {
                    Thread.sleep(100);
                }
                Thread.sleep(500);
                assertEquals(List.of("p/stays=s"), fetch(admin, "?p//"));
            }
        }
    }

    @Test
    void jsonPatchesApplyToJsonTopicsAndAValueThatFailsValidationIsRefused() throws Exception {
        // Both JSON topics have VALIDATE_VALUES set to true, which the refused set below depends
        // on.
        final TopicSpecification validating =
            new TopicSpecificationImpl(TopicType.JSON).withProperty("VALIDATE_VALUES", "true");
        try (TestClient admin = TestClient.connect(server.port(0), "admin", "password")) {
            addAndSet(admin, "j/1", validating, TYPES.json(), TYPES.json().fromJsonString("{\"n\":1}"));
            addAndSet(admin, "j/2", validating, TYPES.json(), TYPES.json().fromJsonString("[1]"));
            // The replace sets /n of j/1 to 5; the add at /- appends 2 to the end of j/2's array,
            // as JSON Patch defines "-".
            assertEquals(-1, admin.request(CommonServices.APPLY_JSON_PATCH, new ApplyJSONPatchRequest(
                "j/1", "[{\"op\":\"replace\",\"path\":\"/n\",\"value\":5}]", Unconstrained.get())));
            assertEquals(-1, admin.request(CommonServices.APPLY_JSON_PATCH, new ApplyJSONPatchRequest(
                "j/2", "[{\"op\":\"add\",\"path\":\"/-\",\"value\":2}]", Unconstrained.get())));
            assertEquals(List.of("j/1={\"n\":5}", "j/2=[1,2]"), fetch(admin, "?j//"));

            // These raw bytes are refused with UPDATE_FAILED, and the fetch after confirms that
            // j/1 still holds {"n":5}.
            assertEquals(ErrorReasonException.UPDATE_FAILED.getReasonCode(), assertThrows(ErrorReasonException.class,
                () -> admin.request(CommonServices.SET_TOPIC, new SetTopicRequest("j/1", TopicType.JSON,
                    IBytes.toIBytes(new byte[] {(byte) 0xff, 1}), Unconstrained.get()))).getErrorReason().getReasonCode());
            assertEquals(List.of("j/1={\"n\":5}"), fetch(admin, "?j/1"));
        }
    }

    @Test
    void timeSeriesEventsAppendedAndEditedAreAnsweredByARangeQuery() throws Exception {
        final TopicSpecification timeSeries = new TopicSpecificationImpl(
            Map.of("TIME_SERIES_EVENT_VALUE_TYPE", "string"), TopicType.TIME_SERIES);
        try (TestClient admin = TestClient.connect(server.port(0), "admin", "password")) {
            // ts/1 is added empty and its first event appended; ts/2 is added with its first event.
            admin.request(CommonServices.TOPIC_ADD, new TopicAddRequest("ts/1", timeSeries));
            // The append answers the event's metadata; its sequence, 0 as the assertion below
            // shows, is reused to edit the first event of both topics.
            final EventMetadata first = admin.request(CommonServices.TIME_SERIES_APPEND,
                new TimeSeriesAppendRequest("ts/1", TYPES.string(), bytes(TYPES.string(), "first")));
            // ts/2's first event comes from addAndSet and also gets sequence 0, so the same
            // sequence picks out the first event of each topic.
            addAndSet(admin, "ts/2", timeSeries, TYPES.string(), "first");
            for (String path : List.of("ts/1", "ts/2")) {
                admin.request(CommonServices.TIME_SERIES_APPEND,
                    new TimeSeriesAppendRequest(path, TYPES.string(), bytes(TYPES.string(), "second")));
                // The edit is sent to both topics with the sequence taken from ts/1.
                admin.request(CommonServices.TIME_SERIES_EDIT,
                    new TimeSeriesEditRequest(path, TYPES.string(), bytes(TYPES.string(), path + " edited"), first.sequence()));
            }
            for (String path : List.of("ts/1", "ts/2")) {
                final List<String> events = new ArrayList<>();
                for (Event<IBytes> event : admin.request(CommonServices.RANGE_QUERY,
                    new RangeQueryRequest(path, RangeQueryParameters.DEFAULT_RANGE_QUERY)).events()) {
                    // Each event is listed by the sequence of its original event, so the edit of
                    // event 0 shows as "0 … edited".
                    events.add(event.originalEvent().sequence() + " " + read(TYPES.string(), event.value()));
                }
                // The default range query gives the first event with its edited value in place of
                // the original, then the second event.
                assertEquals(List.of("0 " + path + " edited", "1 second"), events);
            }
        }
    }

    @Test
    void aSubscriberToATimeSeriesThatPublishesValuesOnlyGetsItsLatestEvent() throws Exception {
        final TopicSpecification timeSeries = new TopicSpecificationImpl(
            Map.of("TIME_SERIES_EVENT_VALUE_TYPE", "string", "PUBLISH_VALUES_ONLY", "true"), TopicType.TIME_SERIES);
        try (TestClient admin = TestClient.connect(server.port(0), "admin", "password");
             TestClient subscriber = TestClient.connect(server.port(0))) {
            addAndSet(admin, "tv/a", timeSeries, TYPES.string(), "first");
            admin.request(CommonServices.TIME_SERIES_APPEND,
                new TimeSeriesAppendRequest("tv/a", TYPES.string(), bytes(TYPES.string(), "second")));

            // The subscriber's first message is the subscription notification, and its second is
            // the topic's value.
            subscriber.request(CommonServices.SUBSCRIBE, new TopicSelectionRequest("?tv//", ""));
            assertInstanceOf(ServiceMessage.class, subscriber.nextMessage(10));
            final ClientTopicMessage value = assertInstanceOf(ClientTopicMessage.class, subscriber.nextMessage(10));
            // The body is a time series event, read with the event data type; its value is second,
            // the latest appended, not first.
            assertEquals("second",
                read(TYPES.string(), TimeSeriesTopicImpl.IBYTES_EVENT_DATA_TYPE.readValue(value.getBody()).value()));
        }
    }

    @Test
    void valuesQueuedForAnAwaySubscriberOfATopicThatAlwaysConflatesConflateToTheLatest() throws Exception {
        try (TestClient admin = TestClient.connect(server.port(0), "admin", "password")) {
            addAndSet(admin, "cf/a", new TopicSpecificationImpl(TopicType.STRING).withProperty("CONFLATION", "always"),
                TYPES.string(), "0");
            // Connected in the same form as in aSessionReconnectsAfterItsConnectionDrops, whose
            // session is later resumed with TestClient.reconnect.
            final TestClient dropped = TestClient.connect(server.port(0), "", null, 60000);
            dropped.request(CommonServices.SUBSCRIBE, new TopicSelectionRequest("cf/a", ""));
            final TopicStream stream = new TopicStream();
            assertEquals(List.of("cf/a=0"), stream.next(dropped, 1));
            dropped.close();
            // The server notices the dropped connection; the values then queue for the session.
            Thread.sleep(500);
            // With CONFLATION set to always, the three queued values collapse into the latest, so
            // the reconnected client's first value is 3.
            for (String value : List.of("1", "2", "3")) {
                set(admin, "cf/a", TopicType.STRING, TYPES.string(), value);
            }

            // Passing the dropped client to reconnect resumes its session; the stream still holds
            // cf/a's value 0 in case a delta arrives.
            try (TestClient reconnected = TestClient.reconnect(server.port(0), dropped)) {
                assertEquals(List.of("cf/a=3"), stream.next(reconnected, 1));
            }
        }
    }

    /**
     * The client connector's queue holds 10 messages, no more while the session is away, and
     * conflates. An update that overflows it is queued once conflation makes room, so the subscriber
     * ends on the latest values; where conflation makes none, the session is closed.
     */
    @Test
    void anUpdateThatOverflowsAConflatingQueueIsQueuedOnceConflationMakesRoomOrTheSessionCloses(@TempDir Path home)
        throws Exception {
        try (TestServer own = new TestServer(home)) {
            // Server.xml's queue depth of 1000 becomes 10 with conflation on, and Connectors.xml
            // gains a reconnect depth of 0 after its first port element; both edits are made
            // before own.start().
            final Path xml = own.etc("Server.xml");
            Files.writeString(xml, Files.readString(xml).replace("<max-depth>1000</max-depth>",
                "<max-depth>10</max-depth><conflates>true</conflates>"));
            final Path connectors = own.etc("Connectors.xml");
            Files.writeString(connectors, Files.readString(connectors).replaceFirst("</port>",
                "</port><reconnect><max-depth>0</max-depth></reconnect>"));
            own.start();
            try (TestClient admin = TestClient.connect(own.port(0), "admin", "password")) {
                // Three topics, one for each CONFLATION mode (conflate, always and off), each
                // starting at 0.
                for (String conflation : List.of("conflate", "always", "off")) {
                    addAndSet(admin, "ov/" + conflation, new TopicSpecificationImpl(TopicType.STRING)
                        .withProperty("CONFLATION", conflation), TYPES.string(), "0");
                }
                final List<String> ends = new ArrayList<>();
                // Two rounds: in the first, ov/conflate is filled and ov/always takes the
                // overflowing update; in the second, ov/off is both filled and updated last.
                for (String filled : List.of("ov/conflate", "ov/off")) {
                    final String last = filled.equals("ov/off") ? filled : "ov/always";
                    final TestClient away = TestClient.connect(own.port(0), "", null, 60000);
                    // In the first round the selector becomes ?ov/(conflate|always), subscribing
                    // to both conflating topics, so two initial values are read; in the second
                    // round only ov/off is subscribed and one value is read.
                    away.request(CommonServices.SUBSCRIBE, new TopicSelectionRequest("?" + filled.replace("conflate", "(conflate|always)"), ""));
                    final TopicStream stream = new TopicStream();
                    stream.next(away, filled.equals(last) ? 1 : 2);
                    away.close();
                    // The pause lets the server notice the closed connection before the updates,
                    // so they queue for the away session.
                    Thread.sleep(500);
                    // Twenty updates fill the queue, then the last topic's update overflows it.
                    for (int i = 1; i <= 20; i++) {
                        set(admin, filled, TopicType.STRING, TYPES.string(), "" + i);
                    }
                    set(admin, last, TopicType.STRING, TYPES.string(), "21");
                    try (TestClient back = TestClient.reconnect(own.port(0), away)) {
                        final List<String> seen = new ArrayList<>();
                        // Only a resumed session gets the end value. It is set after reconnecting
                        // and read until it arrives, so seen holds the backlog followed by it.
                        if (back.response().getCode() == ResponseCode.RECONNECTED) {
                            set(admin, last, TopicType.STRING, TYPES.string(), "end");
                            while (!seen.contains(last + "=end")) {
                                seen.addAll(stream.next(back, 1));
                            }
                        }
                        // Keeps the last three values seen, or fewer; Math.max stops subList from
                        // getting a negative start, so an empty list gives subList(0, 0).
                        ends.add(back.response().getCode() + " " + seen.subList(Math.max(0, seen.size() - 3), seen.size()));
                    }
                }
                // In the conflating round, the queue conflated ov/conflate down to 20 and kept
                // ov/always=21 before end. With conflation off there was no room, the session was
                // closed, and reconnecting answers UNKNOWN_SESSION with nothing seen.
                assertEquals(List.of("RECONNECTED [ov/conflate=20, ov/always=21, ov/always=end]", "UNKNOWN_SESSION []"),
                    ends);
            }
        }
    }

    /**
     * A subscriber stops reading while its topic is set until its queue of 1000 messages overflows,
     * which closes the session; its connection ends once what was queued for it is written.
     */
    @Test
    void aSessionClosedForAFullQueueHasItsConnectionEndedOnceItsQueueIsWritten() throws Exception {
        try (TestClient admin = TestClient.connect(server.port(0), "admin", "password");
             TestClient stalled = TestClient.connect(server.port(0))) {
            // The topic starts empty, so every value set below differs from it.
            addAndSet(admin, "full/a", new TopicSpecificationImpl(TopicType.STRING), TYPES.string(), "");
            stalled.request(CommonServices.SUBSCRIBE, new TopicSelectionRequest("full/a", ""));
            // From here the client reads nothing, so values pile up at the server for this session
            // until its queue overflows.
            stalled.stopReading();
            // Each value differs from the last in every byte, so each is sent whole.
            for (int i = 0; i < 6000; i++) {
                set(admin, "full/a", TopicType.STRING, TYPES.string(), String.valueOf((char) ('a' + i % 26)).repeat(1000));
            }
            // Once the session is closed, the connection must end within the wait given to
            // readToEnd.
            assertTrue(stalled.readToEnd(10), "the connection ends");
            int values = 0;
            // nextMessage(0) returns null once the buffered messages are used up, which ends the
            // count.
            for (Message message; (message = stalled.nextMessage(0)) != null; ) {
                values += message instanceof ClientTopicMessage ? 1 : 0;
            }
            // More than 1000 values arrived, so what was queued when the session closed was still
            // written before the connection ended.
            assertTrue(values > 1000, values + " values");
        }
    }

    @Test
    void aSessionReconnectsAfterItsConnectionDrops() throws Exception {
        try (TestClient admin = TestClient.connect(server.port(0), "admin", "password")) {
            addAndSet(admin, "rc/1", new TopicSpecificationImpl(TopicType.STRING), TYPES.string(), "before");
            addAndSet(admin, "rc/2", new TopicSpecificationImpl(TopicType.INT64), TYPES.int64(), 1L);
            final TestClient dropped = TestClient.connect(server.port(0), "", null, 60000);
            dropped.request(CommonServices.SUBSCRIBE, new TopicSelectionRequest("?rc//", ""));
            final TopicStream stream = new TopicStream();
            assertEquals(List.of("rc/1=before", "rc/2=1"), stream.next(dropped, 2));
            // rc/1 is set after the close, while the session is away, and must still arrive after
            // the reconnection.
            dropped.close();
            set(admin, "rc/1", TopicType.STRING, TYPES.string(), "while away");

            try (TestClient reconnected = TestClient.reconnect(server.port(0), dropped)) {
                assertEquals(ResponseCode.RECONNECTED, reconnected.response().getCode());
                // The same session id shows that the session was resumed rather than replaced by a
                // new one.
                assertEquals(dropped.response().getSessionId(), reconnected.response().getSessionId());
                set(admin, "rc/2", TopicType.INT64, TYPES.int64(), 2L);
                // The stream kept rc/1 and rc/2 from before the drop, so values sent after the
                // reconnection decode against them.
                assertEquals(List.of("rc/1=while away", "rc/2=2"), stream.next(reconnected, 2));
            }
        }
    }
}

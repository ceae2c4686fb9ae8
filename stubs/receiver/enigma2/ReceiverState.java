package enigma2;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * What the stand-in receiver ({@link ReceiverStandIn}) knows, kept in memory: device, services with their EPG,
 * bouquets, timers, recordings, tags, autotimers and the box's live state (current service, standby, keys, messages).
 * Seeded from receiver-data.xml; the server changes it as the app asks. Times are epoch seconds.
 */
final class ReceiverState {

    static final class Service {
        String ref, name, provider;
        final List<Event> events = new ArrayList<>();

        boolean isRadio() {
            String[] f = ref.split(":");
            return f.length > 2 && ("2".equals(f[2]) || "A".equalsIgnoreCase(f[2]));
        }
    }

    /** A line of a bouquet: a service (its name may be renamed in this bouquet only) or a marker. */
    static final class Entry {
        String ref, name;

        Entry(String ref, String name) {
            this.ref = ref;
            this.name = name;
        }

        boolean isMarker() {
            return ref.startsWith("1:64:");
        }
    }

    static final class Bouquet {
        String ref, name;
        boolean radio;
        final List<Entry> entries = new ArrayList<>();
    }

    static final class Event {
        String id, title, description, extended, genre;
        long start;
        int duration;
        Service service;
    }

    static final class Timer {
        String ref, name = "", description = "", extended = "", location = "", tags = "", eit = "0", log = "";
        long begin, end;
        int disabled, justplay, afterevent = 3, repeated, alwaysZap;
    }

    static final class Movie {
        String file, title, description, extended, serviceName, serviceRef;
        final Set<String> tags = new LinkedHashSet<>();
        long time, size, cut = -1;
        int length;

        String ref() {
            return "1:0:0:0:0:0:0:0:0:0:" + file;
        }

        String dir() {
            return file.substring(0, file.lastIndexOf('/') + 1);
        }

        /** The same recording in another file (cp on the box). */
        Movie copy(String to) {
            Movie m = new Movie();
            m.file = to;
            m.title = title;
            m.description = description;
            m.extended = extended;
            m.serviceName = serviceName;
            m.serviceRef = serviceRef;
            m.tags.addAll(tags);
            m.time = time;
            m.size = size;
            m.cut = cut;
            m.length = length;
            return m;
        }
    }

    static final class AutoTimer {
        final Map<String, String> attrs = new LinkedHashMap<>();
        /** {"include" or "exclude", where, value} */
        final List<String[]> filters = new ArrayList<>();
        final List<String> services = new ArrayList<>(), bouquets = new ArrayList<>();
        String tags = "", afterevent = "";
    }

    final Map<String, String> device = new LinkedHashMap<>();
    final List<String[]> tuners = new ArrayList<>(), hdds = new ArrayList<>();
    final Map<String, Service> services = new LinkedHashMap<>();
    final List<Bouquet> bouquets = new ArrayList<>();
    final List<Timer> timers = new ArrayList<>();
    final List<String> locations = new ArrayList<>();
    final List<Movie> movies = new ArrayList<>();
    final Set<String> tags = new TreeSet<>();
    final List<AutoTimer> autoTimers = new ArrayList<>();
    final List<String> remoteKeys = new ArrayList<>(), messages = new ArrayList<>();
    String currentRef, mediaPlayerRef;
    boolean inStandby;
    int nextId = 1, nextMarker = 1, boots;

    static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    static ReceiverState load(InputStream in) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        Element root = factory.newDocumentBuilder().parse(in).getDocumentElement();
        ReceiverState state = new ReceiverState();
        long hour = now() / 3600L * 3600L;

        for (Element e : children(root, "device")) {
            for (int i = 0; i < e.getAttributes().getLength(); i++) {
                Node a = e.getAttributes().item(i);
                state.device.put(a.getNodeName(), a.getNodeValue());
            }
            for (Element t : children(e, "tuner")) {
                state.tuners.add(new String[] {t.getAttribute("name"), t.getAttribute("type")});
            }
            for (Element h : children(e, "hdd")) {
                state.hdds.add(new String[] {h.getAttribute("model"), h.getAttribute("capacity"),
                        h.getAttribute("free")});
            }
            state.currentRef = e.getAttribute("current");
        }
        for (Element e : children(root, "service")) {
            Service s = new Service();
            s.ref = e.getAttribute("ref");
            s.name = e.getAttribute("name");
            s.provider = e.getAttribute("provider");
            state.services.put(s.ref, s);
            List<Element> programmes = children(e, "event");
            // Unlike a real receiver, whose guide comes from broadcast data, this stub makes each
            // service's guide by repeating its seeded programmes in order, from an hour before the
            // current whole hour until 12 hours after it; a service with no event elements gets no
            // events.
            long start = hour - 3600L;
            for (int i = 0; !programmes.isEmpty() && start < hour + 12 * 3600L; i++) {
                Element p = programmes.get(i % programmes.size());
                Event ev = new Event();
                ev.id = String.valueOf(state.nextId++);
                ev.service = s;
                ev.start = start;
                ev.duration = Integer.parseInt(p.getAttribute("minutes")) * 60;
                ev.title = p.getAttribute("title");
                ev.description = p.getAttribute("description");
                ev.extended = p.getTextContent().trim();
                ev.genre = p.getAttribute("genre");
                s.events.add(ev);
                start += ev.duration;
            }
        }
        for (Element e : children(root, "bouquet")) {
            Bouquet b = new Bouquet();
            b.ref = e.getAttribute("ref");
            b.name = e.getAttribute("name");
            b.radio = "true".equals(e.getAttribute("radio"));
            for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
                if ("entry".equals(n.getNodeName())) {
                    String ref = ((Element) n).getAttribute("ref");
                    b.entries.add(new Entry(ref, state.services.get(ref).name));
                } else if ("marker".equals(n.getNodeName())) {
                    b.entries.add(state.marker(((Element) n).getAttribute("name")));
                }
            }
            state.bouquets.add(b);
        }
        for (Element e : children(root, "timer")) {
            Timer t = new Timer();
            t.ref = e.getAttribute("service");
            Event ev = null;
            for (Event candidate : state.services.get(t.ref).events) {
                if (ev == null && candidate.title.equals(e.getAttribute("event")) && candidate.start > now()) {
                    ev = candidate;
                }
            }
            if (ev != null) {
                t.begin = ev.start;
                t.end = ev.start + ev.duration;
                t.name = ev.title;
                t.description = ev.description;
                t.extended = ev.extended;
                t.eit = ev.id;
            } else {
                t.begin = hour + Long.parseLong(e.getAttribute("at")) * 60L;
                t.end = t.begin + Long.parseLong(e.getAttribute("minutes")) * 60L;
                t.name = e.getAttribute("name");
                t.description = e.getAttribute("description");
            }
            t.location = e.getAttribute("location");
            t.tags = e.getAttribute("tags");
            t.disabled = intAttr(e, "disabled", 0);
            t.justplay = intAttr(e, "justplay", 0);
            t.afterevent = intAttr(e, "afterevent", 3);
            state.timers.add(t);
        }
        state.timers.sort((a, b) -> Long.compare(a.begin, b.begin));
        for (Element e : children(root, "location")) {
            state.locations.add(e.getTextContent().trim());
        }
        SimpleDateFormat fileDate = new SimpleDateFormat("yyyyMMdd HHmm");
        for (Element e : children(root, "movie")) {
            Movie m = new Movie();
            m.time = hour + Long.parseLong(e.getAttribute("at")) * 60L;
            m.length = Integer.parseInt(e.getAttribute("minutes")) * 60;
            m.title = e.getAttribute("title");
            m.description = e.getAttribute("description");
            m.extended = e.getTextContent().trim();
            m.serviceName = e.getAttribute("service");
            m.serviceRef = e.getAttribute("ref");
            m.size = Long.parseLong(e.getAttribute("size"));
            m.file = e.getAttribute("location") + fileDate.format(new Date(m.time * 1000L)) + " - " + m.serviceName
                    + " - " + m.title + ".ts";
            m.tags.addAll(words(e.getAttribute("tags")));
            state.movies.add(m);
        }
        for (Element e : children(root, "tag")) {
            state.tags.add(e.getTextContent().trim());
        }
        for (Element e : children(root, "autotimer")) {
            AutoTimer a = new AutoTimer();
            for (int i = 0; i < e.getAttributes().getLength(); i++) {
                Node n = e.getAttributes().item(i);
                if ("tags".equals(n.getNodeName())) {
                    a.tags = n.getNodeValue();
                } else {
                    a.attrs.put(n.getNodeName(), n.getNodeValue());
                }
            }
            for (Element s : children(e, "service")) {
                a.services.add(s.getAttribute("ref"));
            }
            for (String kind : new String[] {"include", "exclude"}) {
                for (Element f : children(e, kind)) {
                    a.filters.add(new String[] {kind, f.getAttribute("where"), f.getTextContent().trim()});
                }
            }
            state.autoTimers.add(a);
        }
        return state;
    }

    static List<Element> children(Element parent, String name) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(n.getNodeName())) {
                list.add((Element) n);
            }
        }
        return list;
    }

    static int intAttr(Element e, String name, int fallback) {
        return e.hasAttribute(name) ? Integer.parseInt(e.getAttribute(name)) : fallback;
    }

    static List<String> words(String s) {
        List<String> list = new ArrayList<>();
        for (String w : (s == null ? "" : s).trim().split("\\s+")) {
            if (!w.isEmpty()) {
                list.add(w);
            }
        }
        return list;
    }

    Entry marker(String name) {
        int n = nextMarker++;
        return new Entry("1:64:" + n + ":0:0:0:0:0:0:0::" + name, name);
    }

    Service current() {
        return services.get(currentRef);
    }

    Bouquet bouquet(String ref) {
        for (Bouquet b : bouquets) {
            if (b.ref.equals(ref)) {
                return b;
            }
        }
        return null;
    }

    /** The name a ref is shown with: a service's, a bouquet's, or a movie's title. */
    String nameOf(String ref) {
        Service s = services.get(ref);
        if (s != null) {
            return s.name;
        }
        Bouquet b = bouquet(ref);
        if (b != null) {
            return b.name;
        }
        Movie m = movie(ref);
        return m != null ? m.title : "";
    }

    Timer timer(String ref, long begin, long end) {
        for (Timer t : timers) {
            if (t.ref.equals(ref) && t.begin == begin && t.end == end) {
                return t;
            }
        }
        return null;
    }

    /** The movie with that service reference (1:0:0:0:0:0:0:0:0:0:/path) or file name. */
    Movie movie(String ref) {
        for (Movie m : movies) {
            if (m.ref().equals(ref) || m.file.equals(ref)) {
                return m;
            }
        }
        return null;
    }

    /** The event of the service running at that time, or null. */
    Event eventAt(String ref, long time) {
        Service s = services.get(ref);
        if (s != null) {
            for (Event e : s.events) {
                if (e.start <= time && time < e.start + e.duration) {
                    return e;
                }
            }
        }
        return null;
    }

    /** Enigma2's timer states: 0 waiting, 2 running, 3 ended. */
    static int stateOf(Timer t) {
        long now = now();
        // Never gives 1, the prepared state Enigma2 gives a timer shortly before it starts; here a
        // timer goes straight from 0 to 2 at its begin time.
        return t.end <= now ? 3 : t.begin <= now ? 2 : 0;
    }

    /** The recording timers a new recording from begin to end would need a tuner beside: one each. */
    List<Timer> overlapping(long begin, long end, Timer except) {
        List<Timer> list = new ArrayList<>();
        for (Timer t : timers) {
            if (t != except && t.disabled == 0 && t.justplay == 0 && t.begin < end && begin < t.end) {
                list.add(t);
            }
        }
        return list;
    }

    Set<String> allTags() {
        Set<String> all = new TreeSet<>(tags);
        for (Movie m : movies) {
            all.addAll(m.tags);
        }
        return all;
    }
}

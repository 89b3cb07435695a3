// Stand-in for Evernote's service, which can't be had here: a small NoteStore on 127.0.0.1 that
// keeps notebooks, tags and notes in memory and answers the SDK's own note store client in the
// Thrift binary form, over plain HTTP, for the calls that the app makes.
package com.alretix.tabever.standin;

import com.evernote.edam.error.EDAMErrorCode;
import com.evernote.edam.error.EDAMNotFoundException;
import com.evernote.edam.error.EDAMUserException;
import com.evernote.edam.notestore.NoteFilter;
import com.evernote.edam.notestore.NoteMetadata;
import com.evernote.edam.notestore.NotesMetadataList;
import com.evernote.edam.notestore.NotesMetadataResultSpec;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.Notebook;
import com.evernote.edam.type.Tag;
import com.evernote.thrift.TBase;
import com.evernote.thrift.TException;
import com.evernote.thrift.protocol.TBinaryProtocol;
import com.evernote.thrift.protocol.TField;
import com.evernote.thrift.protocol.TList;
import com.evernote.thrift.protocol.TMessage;
import com.evernote.thrift.protocol.TMessageType;
import com.evernote.thrift.protocol.TProtocolUtil;
import com.evernote.thrift.protocol.TStruct;
import com.evernote.thrift.protocol.TType;
import com.evernote.thrift.transport.TTransport;
import com.evernote.thrift.transport.TTransportException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves an in-memory note store on a free local port. Each HTTP request body is read as one
 * Thrift binary call by handle, dispatched by method name to the synchronized store methods, and
 * the return value or a caught EDAM exception is written back as that call's result struct. Tests
 * seed notebooks and tags through addNotebook and addTag before the app calls in.
 */
public class EvernoteStandIn {
    private static final Pattern TODO = Pattern.compile("<en-todo\\b([^>]*)/>");
    private static final Pattern EN_NOTE = Pattern.compile(
            "\\s*(<\\?xml[^>]*\\?>)?\\s*(<!DOCTYPE[^>]*>)?\\s*<en-note\\b[^>]*>.*</en-note>\\s*", Pattern.DOTALL);

    private final HttpServer server;
    private final List<Notebook> notebooks = new ArrayList<>();
    private final List<Tag> tags = new ArrayList<>();
    private final Map<String, Note> notes = new LinkedHashMap<>();
    private long clock;

    private EvernoteStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
    }

    /** Starts the stand-in on a free port of 127.0.0.1. */
    public static EvernoteStandIn start() throws IOException {
        EvernoteStandIn standIn = new EvernoteStandIn();
        standIn.server.start();
        return standIn;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized Notebook addNotebook(String name, boolean isDefault) {
        Notebook notebook = new Notebook();
        notebook.setGuid(UUID.randomUUID().toString());
        notebook.setName(name);
        notebook.setDefaultNotebook(isDefault);
        notebooks.add(notebook);
        return notebook;
    }

    public synchronized Tag addTag(String name) {
        Tag tag = new Tag();
        tag.setGuid(UUID.randomUUID().toString());
        tag.setName(name);
        tags.add(tag);
        return tag;
    }

    // ============================== NoteStore calls ==============================
    public synchronized List<Notebook> listNotebooks() {
        return new ArrayList<>(notebooks);
    }

    public synchronized List<Tag> listTags() {
        return new ArrayList<>(tags);
    }

    public synchronized NotesMetadataList findNotesMetadata(NoteFilter filter, int offset, int maxNotes,
                                                            NotesMetadataResultSpec spec) {
        List<Note> hits = new ArrayList<>();
        for (Note note : notes.values()) {
            if (matches(note, filter)) {
                hits.add(note);
            }
        }
        // Always newest-updated first; the filter's order and ascending fields are ignored,
        // whereas the Evernote service sorts as they ask.
        hits.sort(Comparator.comparingLong(Note::getUpdated).reversed());

        NotesMetadataList result = new NotesMetadataList();
        result.setStartIndex(offset);
        result.setTotalNotes(hits.size());
        result.setNotes(new ArrayList<>());
        for (Note note : hits.subList(Math.min(offset, hits.size()), Math.min(offset + maxNotes, hits.size()))) {
            NoteMetadata metadata = new NoteMetadata(note.getGuid());
            // Only the title is honored from the result spec; the Evernote service also fills
            // other requested metadata, such as update times and tag guids.
            if (spec != null && spec.isIncludeTitle()) {
                metadata.setTitle(note.getTitle());
            }
            result.addToNotes(metadata);
        }
        return result;
    }

    public synchronized Note getNote(String guid) throws EDAMNotFoundException {
        // The content is always returned, because only the guid is read; the Evernote service
        // returns it only when withContent is true.
        return stored(guid).deepCopy();
    }

    public synchronized Note createNote(Note note) throws EDAMUserException {
        check(note);
        Note created = note.deepCopy();
        created.setGuid(UUID.randomUUID().toString());
        if (!created.isSetNotebookGuid()) {
            for (Notebook notebook : notebooks) {
                if (notebook.isDefaultNotebook()) {
                    created.setNotebookGuid(notebook.getGuid());
                }
            }
        }
        created.setCreated(now());
        created.setUpdated(created.getCreated());
        notes.put(created.getGuid(), created);
        return created.deepCopy();
    }

    public synchronized Note updateNote(Note note) throws EDAMUserException, EDAMNotFoundException {
        Note updated = stored(note.getGuid());
        check(note);
        // Only title and content are copied; the Evernote service also applies other set fields,
        // such as tag and notebook guids.
        updated.setTitle(note.getTitle());
        updated.setContent(note.getContent());
        updated.setUpdated(now());
        return updated.deepCopy();
    }

    private Note stored(String guid) throws EDAMNotFoundException {
        Note note = notes.get(guid);
        if (note == null) {
            EDAMNotFoundException e = new EDAMNotFoundException();
            e.setIdentifier("Note.guid");
            e.setKey(guid);
            throw e;
        }
        return note;
    }

    private static void check(Note note) throws EDAMUserException {
        String parameter = null;
        if (note.getTitle() == null || note.getTitle().trim().isEmpty()) {
            parameter = "Note.title";
        } else if (note.getContent() == null || !EN_NOTE.matcher(note.getContent()).matches()) {
            parameter = "Note.content";
        }
        if (parameter != null) {
            EDAMUserException e = new EDAMUserException(EDAMErrorCode.BAD_DATA_FORMAT);
            e.setParameter(parameter);
            throw e;
        }
    }

    /** Strictly increasing times, so that the newest note always sorts first. */
    private long now() {
        clock = Math.max(System.currentTimeMillis(), clock + 1);
        return clock;
    }

    private static boolean matches(Note note, NoteFilter filter) {
        if (filter.isSetNotebookGuid() && !filter.getNotebookGuid().equals(note.getNotebookGuid())) {
            return false;
        }
        List<String> tagGuids = note.getTagGuids() == null ? new ArrayList<>() : note.getTagGuids();
        if (filter.isSetTagGuids() && !tagGuids.containsAll(filter.getTagGuids())) {
            return false;
        }
        String content = note.getContent() == null ? "" : note.getContent();
        List<String> words = Arrays.asList((note.getTitle() + " " + content.replaceAll("<[^>]*>", " "))
                .toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+"));
        for (String term : filter.isSetWords() ? filter.getWords().toLowerCase(Locale.ROOT).split(" ") : new String[0]) {
            if (term.startsWith("todo:")) {
                if (!hasTodo(content, term.substring(5))) {
                    return false;
                }
            } else if (term.endsWith("*")) {
                String prefix = term.substring(0, term.length() - 1);
                if (words.stream().noneMatch(w -> w.startsWith(prefix))) {
                    return false;
                }
            } else if (!term.isEmpty() && !words.contains(term)) {
                return false;
            }
        }
        return true;
    }

    /** state is "*" for any to-do, "true" for a checked one, "false" for an unchecked one. */
    private static boolean hasTodo(String content, String state) {
        Matcher m = TODO.matcher(content);
        while (m.find()) {
            boolean checked = m.group(1).matches("(?s).*checked\\s*=\\s*\"true\".*");
            if (state.equals("*") || state.equals(Boolean.toString(checked))) {
                return true;
            }
        }
        return false;
    }

    // ============================== Thrift over HTTP ==============================
    private void handle(HttpExchange exchange) throws IOException {
        StreamTransport transport = new StreamTransport(exchange.getRequestBody());
        TBinaryProtocol protocol = new TBinaryProtocol(transport);
        try {
            TMessage message = protocol.readMessageBegin();
            Object[] args = readArgs(protocol, message.name);
            Object result;
            int field = 0;
            try {
                result = call(message.name, args);
            } catch (EDAMUserException e) {
                result = e;
                field = 1;
            } catch (EDAMNotFoundException e) {
                result = e;
                field = 3;
            }
            protocol.writeMessageBegin(new TMessage(message.name, TMessageType.REPLY, message.seqid));
            writeResult(protocol, message.name, field, result);
            protocol.writeMessageEnd();
        } catch (TException e) {
            throw new IOException(e);
        }
        byte[] reply = transport.out.toByteArray();
        exchange.getResponseHeaders().set("Content-Type", "application/x-thrift");
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    /** The request's fields by id; structs are read as the method declares them. */
    private static Object[] readArgs(TBinaryProtocol protocol, String method) throws TException {
        Object[] args = new Object[8];
        protocol.readStructBegin();
        for (TField f = protocol.readFieldBegin(); f.type != TType.STOP; f = protocol.readFieldBegin()) {
            if (f.type == TType.STRUCT) {
                TBase struct = f.id == 5 ? new NotesMetadataResultSpec()
                        : method.equals("findNotesMetadata") ? new NoteFilter() : new Note();
                struct.read(protocol);
                args[f.id] = struct;
            } else if (f.type == TType.STRING) {
                args[f.id] = protocol.readString();
            } else if (f.type == TType.I32) {
                args[f.id] = protocol.readI32();
            } else if (f.type == TType.BOOL) {
                args[f.id] = protocol.readBool();
            } else {
                TProtocolUtil.skip(protocol, f.type);
            }
            protocol.readFieldEnd();
        }
        protocol.readStructEnd();
        protocol.readMessageEnd();
        return args;
    }

    /** Field 1 of every call is the authentication token. */
    private Object call(String method, Object[] args) throws EDAMUserException, EDAMNotFoundException {
        // The token is never checked, whereas the Evernote service rejects an invalid or expired
        // one with an EDAMUserException.
        switch (method) {
            case "listNotebooks":
                return listNotebooks();
            case "listTags":
                return listTags();
            case "findNotesMetadata":
                return findNotesMetadata((NoteFilter) args[2], (Integer) args[3], (Integer) args[4],
                        (NotesMetadataResultSpec) args[5]);
            case "getNote":
                return getNote((String) args[2]);
            case "createNote":
                return createNote((Note) args[2]);
            case "updateNote":
                return updateNote((Note) args[2]);
            default:
                throw new IllegalArgumentException("not served: " + method);
        }
    }

    private static void writeResult(TBinaryProtocol protocol, String method, int field, Object result) throws TException {
        protocol.writeStructBegin(new TStruct(method + "_result"));
        if (result instanceof List) {
            List<?> list = (List<?>) result;
            protocol.writeFieldBegin(new TField("success", TType.LIST, (short) 0));
            protocol.writeListBegin(new TList(TType.STRUCT, list.size()));
            for (Object element : list) {
                ((TBase) element).write(protocol);
            }
            protocol.writeListEnd();
        } else {
            protocol.writeFieldBegin(new TField("", TType.STRUCT, (short) field));
            ((TBase) result).write(protocol);
        }
        protocol.writeFieldEnd();
        protocol.writeFieldStop();
        protocol.writeStructEnd();
    }

    /** Reads the request body and collects the reply. */
    private static class StreamTransport extends TTransport {
        final InputStream in;
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        StreamTransport(InputStream in) {
            this.in = in;
        }

        @Override
        public boolean isOpen() {
            return true;
        }

        @Override
        public void open() {
        }

        @Override
        public void close() {
        }

        @Override
        public int read(byte[] buf, int off, int len) throws TTransportException {
            try {
                int n = in.read(buf, off, len);
                if (n < 0) {
                    throw new TTransportException(TTransportException.END_OF_FILE);
                }
                return n;
            } catch (IOException e) {
                throw new TTransportException(e);
            }
        }

        @Override
        public void write(byte[] buf, int off, int len) {
            out.write(buf, off, len);
        }
    }
}

/*
 * Holds a registry of encoders keyed by exact class and builds StreamEncoder objects that use it.
 * Every type lives in only one of two maps: one for object encoders and one for value encoders.
 * String, Boolean and Date start as value types. Each call to the built encoder's write creates a
 * fresh JsonValueWriter over the two maps, the fallback encoder and the null setting, then encodes
 * the object and finishes the output.
 */
package encoding;

import encoders.EncodingException;
import encoders.ObjectEncoder;
import encoders.ObjectEncoderContext;
import encoders.StreamEncoder;
import encoders.ValueEncoder;
import encoders.ValueEncoderContext;
import encoderconfig.Configurator;
import encoderconfig.EncoderRegistry;

import java.io.IOException;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Registers object and value encoders by type and builds {@link StreamEncoder} instances
 * that write objects to a {@link Writer} with them.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public final class ObjectEncoderBuilder implements EncoderRegistry {

    // Default fallback: it throws an EncodingException naming the object's canonical class name.
    private static final ObjectEncoder throwingEncoder = (o, c) -> throwNoEncoder(o, (ObjectEncoderContext) c);
    private static final ValueEncoder stringEncoder = (o, c) -> encodeString((String) o, (ValueEncoderContext) c);
    private static final ValueEncoder booleanEncoder = (o, c) -> encodeBoolean((Boolean) o, (ValueEncoderContext) c);
    private static final ObjectEncoderBuilder.DateEncoder dateEncoder = new ObjectEncoderBuilder.DateEncoder();

    private final Map objectEncoders = new HashMap();
    private final Map valueEncoders = new HashMap();
    private ObjectEncoder fallbackEncoder;
    // Starts false and is passed to every writer created afterwards.
    private boolean serializeNulls;

    public ObjectEncoderBuilder() {
        this.fallbackEncoder = throwingEncoder;
        this.serializeNulls = false;

        this.registerValueEncoder(String.class, stringEncoder)
                .registerValueEncoder(Boolean.class, booleanEncoder)
                .registerValueEncoder(Date.class, dateEncoder);
    }

    private static void throwNoEncoder(Object obj, ObjectEncoderContext ctx) {
        throw new EncodingException("Couldn't find encoder for type " + obj.getClass().getCanonicalName());
    }
    private static void encodeString(String obj, ValueEncoderContext ctx) throws IOException {
        ctx.add(obj);
    }
    private static void encodeBoolean(Boolean obj, ValueEncoderContext ctx) throws IOException {
        ctx.add(obj);
    }

    public StreamEncoder createWriter() {
        return new StreamEncoder() {
            @Override
            public void write(Object obj, Writer writer) throws IOException {
                // The maps are read through this builder at call time, so encoders registered
                // after createWriter still apply to later writes.
                JsonValueWriter ctx = new JsonValueWriter(
                        writer,
                        objectEncoders,
                        valueEncoders,
                        fallbackEncoder,
                        serializeNulls);
                ctx.encode(obj, false);
                // finish is called after the top-level object has been encoded.
                ctx.finish();
            }
        };
    }

    public ObjectEncoderBuilder configure(Configurator configurator) {
        configurator.configure(this);
        return this;
    }

    public ObjectEncoderBuilder setSerializeNulls(boolean serializeNulls) {
        this.serializeNulls = serializeNulls;
        return this;
    }

    @Override
    public ObjectEncoderBuilder registerEncoder(Class type, ObjectEncoder encoder) {
        // Registering under one kind removes the type from the other map, so the last registration
        // wins. For example, registerEncoder(Date.class, e) replaces the built-in Date value
        // encoder.
        objectEncoders.put(type, encoder);
        valueEncoders.remove(type);
        return this;
    }

    public ObjectEncoderBuilder registerValueEncoder(Class type, ValueEncoder valueEncoder) {
        valueEncoders.put(type, valueEncoder);
        objectEncoders.remove(type);
        return this;
    }

    /**
     * Encodes {@link Date} objects as ISO 8601 strings in UTC with millisecond precision.
     */
    private static final class DateEncoder implements ValueEncoder {
        /**
         * For example, the Date at epoch zero is written as 1970-01-01T00:00:00.000Z.
         */
        private static final DateFormat ISO_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        static {
            // UTC is set once for the shared format, so the output does not depend on the device's
            // time zone.
            ISO_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        @Override
        public void write(Object o, Object c) throws IOException {
            encode((Date) o, (ValueEncoderContext) c);
        }
        public void encode(Date obj, ValueEncoderContext ctx) throws IOException {
            String text;
            // The shared format is not thread-safe, so writers take turns with it.
            synchronized (ISO_DATE_FORMAT) {
                text = ISO_DATE_FORMAT.format(obj);
            }
            ctx.add(text);
        }
    }
}

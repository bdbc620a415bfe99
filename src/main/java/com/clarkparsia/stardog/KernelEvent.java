/*
 * Immutable record of a kernel action: its type, flags, an arbitrary value, the acting user and
 * IP, and a timestamp. Instances come from KernelEventBuilder, whose create() fills a missing user
 * and IP from the current Shiro subject. The flag set is copied both in and out, so callers cannot
 * change an event's flags.
 */
package com.clarkparsia.stardog;

import com.clarkparsia.common.base.Copyable;
import com.clarkparsia.common.base.Copyables;
import com.clarkparsia.stardog.security.SecurityUtil;
import com.google.common.base.Objects;

import java.io.Serializable;
import java.util.EnumSet;

import org.apache.shiro.SecurityUtils;

public final class KernelEvent<T> implements Copyable<KernelEvent>, Serializable {
    private final KernelEventType type;
    private final T value;
    private final String user;
    private final String ip;
    private final long timestamp;
    private final EnumSet<Flags> flags;

    protected KernelEvent(KernelEventType type, EnumSet<Flags> flags, T value, String user,
                          String ip, long timestamp) {
        this.type = type;
        this.value = value;
        this.ip = ip;
        this.user = user;
        this.timestamp = timestamp;
        this.flags = EnumSet.copyOf(flags);
    }

    /**
     * Passes the value through Copyables.copy and takes a fresh copy of the flags. The remaining
     * fields are taken over as they are.
     */
    protected KernelEvent(KernelEvent<T> other) {
        type = other.type;
        timestamp = other.timestamp;
        user = other.user;
        ip = other.ip;
        value = Copyables.copy(other.getValue());
        flags = EnumSet.copyOf(other.flags);
    }

    public String getUser() {
        return user;
    }

    public String getIP() {
        return ip;
    }

    public KernelEventType getType() {
        return type;
    }

    public T getValue() {
        return value;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Returns a copy, so changing the result leaves the event untouched.
     */
    public EnumSet<Flags> getFlags() {
        return EnumSet.copyOf(flags);
    }

    public boolean is(Flags flag) {
        return flags.contains(flag);
    }

    @Override
    public int hashCode() {
        // Uses only type and value, which are a subset of what equals compares, so equal events
        // always have equal hashes.
        return 37 + type.hashCode() + (value == null ? 0 : value.hashCode());
    }

    @Override
    public String toString() {
        return String.format("KernelEvent[type=%s, user=%s, Value=%s]", getType(), getUser(), getValue());
    }

    @Override
    public KernelEvent copy() {
        return new KernelEvent(this);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Requires exactly the same class. Type, user, IP, flags and value are compared, but the
        // timestamp is not, so two events that differ only in time are equal.
        if (!(obj.getClass().equals(getClass()))) {
            return false;
        }

        KernelEvent other = (KernelEvent) obj;

        return type == other.getType()
                && Objects.equal(user, other.user)
                && Objects.equal(ip, other.ip)
                && Objects.equal(flags, other.flags)
                && Objects.equal(value, other.getValue());
    }

    public static KernelEventBuilder builder() {
        return new KernelEventBuilder();
    }

    public static class KernelEventBuilder {
        private String user;
        private String ip;
        private KernelEventType type;
        private Object value;
        private long timestamp;
        private EnumSet<Flags> flags;

        /**
         * The default timestamp comes from System.nanoTime(), which only orders events within one
         * JVM run and is not wall-clock time.
         */
        public KernelEventBuilder() {
            user = null;
            ip = null;
            timestamp = System.nanoTime();
            flags = EnumSet.noneOf(Flags.class);
        }

        public KernelEventBuilder user(String user) {
            this.user = user;
            return this;
        }

        public KernelEventBuilder timestamp(long timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        public KernelEventBuilder ip(String ip) {
            this.ip = ip;
            return this;
        }

        public KernelEventBuilder type(KernelEventType type) {
            this.type = type;
            return this;
        }

        public KernelEventBuilder value(Object value) {
            this.value = value;
            return this;
        }

        public KernelEventBuilder flag(Flags flag) {
            this.flags.add(flag);
            return this;
        }

        /**
         * Keeps the given set itself rather than a copy. create() copies it into the event.
         */
        public KernelEventBuilder flags(EnumSet<Flags> flags) {
            this.flags = flags;
            return this;
        }

        /**
         * A null IP is read from the Shiro session attribute session.ip, and a null user comes
         * from SecurityUtil. The looked-up values are stored in the builder, so a second create()
         * reuses them.
         */
        public KernelEvent create() {
            if (ip == null) ip = (String) SecurityUtils.getSubject().getSession().getAttribute("session.ip");
            if (user == null) user = SecurityUtil.getAuthenticatedUsername();
            return new KernelEvent(type, flags, value, user, ip, timestamp);
        }
    }

    public static enum Flags {
        Failure
    };
}

package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in host: a query condition (=, !=, <>, <, <=, >, >=, in, not in, is null, is not null) on a
 * property path, joined with others by and / or from left to right, evaluated against data entities.
 * A reference compares by its id; a property that is a number literal ("1") compares as that number.
 */
public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[] {"and", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] {"or", filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** True when the row passes every filter (null filters are skipped). */
    public static boolean matches(DynamicObject row, QFilter... filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(row)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * This stub tests rows in Java, one row at a time, with its own comparison rules. The
     * platform's filters are not evaluated this way; they are turned into a database query by the
     * ORM.
     */
    public boolean test(DynamicObject row) {
        boolean result = testSelf(row);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(row);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    private boolean testSelf(DynamicObject row) {
        Object actual = row.containsProperty(property) || property.contains(".") || property.endsWith("_id")
            ? row.get(property) : literal(property);
        actual = plain(actual);
        switch (cp) {
            case "is null":
                return actual == null || "".equals(actual);
            case "is not null":
                return actual != null && !"".equals(actual);
            case "in":
                return contains(actual);
            case "not in":
                return actual != null && !contains(actual);
            default:
                break;
        }
        if (actual == null) {
            return false;
        }
        int compared = compare(actual, plain(value));
        switch (cp) {
            case "=":
                return compared == 0;
            case "!=":
            case "<>":
                return compared != 0;
            case "<":
                return compared < 0;
            case "<=":
                return compared <= 0;
            case ">":
                return compared > 0;
            case ">=":
                return compared >= 0;
            default:
                throw new UnsupportedOperationException("compare operator " + cp);
        }
    }

    private boolean contains(Object actual) {
        Collection<?> items = value instanceof Collection ? (Collection<?>) value
            : value instanceof Object[] ? Arrays.asList((Object[]) value) : Arrays.asList(value);
        for (Object item : items) {
            if (actual != null && compare(actual, plain(item)) == 0) {
                return true;
            }
        }
        return false;
    }

    private static Object literal(String property) {
        try {
            return new BigDecimal(property);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Object plain(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    private static int compare(Object left, Object right) {
        if (right == null) {
            return 1;
        }
        if (left instanceof Boolean || right instanceof Boolean) {
            return Boolean.compare(DynamicObject.toBoolean(left), DynamicObject.toBoolean(right));
        }
        if (left instanceof Date || right instanceof Date) {
            return DynamicObject.toDate(left).compareTo(DynamicObject.toDate(right));
        }
        BigDecimal leftNumber = number(left);
        BigDecimal rightNumber = number(right);
        if (leftNumber != null && rightNumber != null) {
            return leftNumber.compareTo(rightNumber);
        }
        return left.toString().compareTo(right.toString());
    }

    private static BigDecimal number(Object value) {
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        return value instanceof String ? (BigDecimal) literal((String) value) : null;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property + " " + cp + " " + value);
        for (Object[] nest : nests) {
            text.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return text.toString();
    }
}

package renretia.model;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import renretia.util.ObjectMapperFactory;

/**
 * A JSON object. Fields marked with {@link Key}, in the class and its superclasses, hold the
 * property of their name: setting the property sets them, and reading the object sees each field's
 * current value (a <code>null</code> field leaves its property out).
 */
public class DataObject extends HashMap<String, Object> {

    public void set(String name, Object value) {
        put(name, value);
    }

    /**
     * @return the text of the named value, or <code>null</code> when it is absent
     */
    public String getAsString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    @Override
    public Object put(String name, Object value) {
        for (Field field : keyFields()) {
            if (keyOf(field).equals(name)) {
                Class<?> type = field.getType();
                setField(field, value == null || type.isInstance(value) ? value : ObjectMapperFactory.get().convertValue(value, type));
            }
        }
        return super.put(name, value);
    }

    @Override
    public Object get(Object name) {
        sync();
        return super.get(name);
    }

    @Override
    public boolean containsKey(Object name) {
        sync();
        return super.containsKey(name);
    }

    @Override
    public void forEach(BiConsumer<? super String, ? super Object> action) {
        sync();
        super.forEach(action);
    }

    @Override
    public Set<Map.Entry<String, Object>> entrySet() {
        sync();
        return super.entrySet();
    }

    @Override
    public int size() {
        sync();
        return super.size();
    }

    @Override
    public boolean isEmpty() {
        sync();
        return super.isEmpty();
    }

    /**
     * Copies each key field's current value into the map; a subclass field wins over a superclass
     * field of the same name.
     */
    private void sync() {
        for (Field field : keyFields()) {
            Object value = getField(field);
            if (value == null) {
                super.remove(keyOf(field));
            } else {
                super.put(keyOf(field), value);
            }
        }
    }

    /**
     * @return the key fields, superclass fields first
     */
    private List<Field> keyFields() {
        List<Field> fields = new ArrayList<>();
        for (Class<?> type = getClass(); type != DataObject.class; type = type.getSuperclass()) {
            List<Field> declared = new ArrayList<>();
            for (Field field : type.getDeclaredFields()) {
                if (field.isAnnotationPresent(Key.class)) {
                    field.setAccessible(true);
                    declared.add(field);
                }
            }
            fields.addAll(0, declared);
        }
        return fields;
    }

    private static String keyOf(Field field) {
        String name = field.getAnnotation(Key.class).value();
        return name.isEmpty() ? field.getName() : name;
    }

    private Object getField(Field field) {
        try {
            return field.get(this);
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private void setField(Field field, Object value) {
        try {
            field.set(this, value);
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException(ex);
        }
    }

}

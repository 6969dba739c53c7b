// Stand-in for the shz core library: only what shz-spring calls.
package shz.jdbc;

import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import shz.AccessibleHelp;
import shz.IdProducer;
import shz.PRException;
import shz.jdbc.annotation.query.Param;
import shz.jdbc.annotation.query.Query;
import shz.jdbc.annotation.query.Where;

/**
 * 表名为实体类名、列名为字段名的下划线形式,主键字段名为id
 */
public class DefaultJdbcExecutor implements JdbcExecutor {
    private static final Pattern PLACEHOLDER = Pattern.compile("#\\{#(\\w+)}");
    private final DataSource dataSource;
    private IdProducer<?, ?> idProducer;

    public DefaultJdbcExecutor(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public void setIdProducer(IdProducer<?, ?> idProducer) {
        this.idProducer = idProducer;
    }

    @Override
    public int insert(Object entity) {
        List<Field> fields = AccessibleHelp.fields(entity.getClass());
        List<Object> values = new ArrayList<>();
        for (Field field : fields) {
            Object value = AccessibleHelp.getField(field, entity);
            if (value == null && isIdField(field) && idProducer != null) {
                value = idProducer.next();
                if (field.getType() == String.class) value = value.toString();
                set(field, entity, value);
            }
            values.add(value);
        }
        String sql = "insert into " + column(entity.getClass().getSimpleName())
                + " (" + fields.stream().map(f -> column(f.getName())).collect(Collectors.joining(", "))
                + ") values (" + String.join(", ", Collections.nCopies(fields.size(), "?")) + ")";
        return execute(sql, values, PreparedStatement::executeUpdate);
    }

    @Override
    public <T> T selectById(Class<T> cls, Object id) {
        List<Object> rows = query("select * from " + column(cls.getSimpleName()) + " where id = ?", Collections.singletonList(id), cls);
        return rows.isEmpty() ? null : cls.cast(rows.get(0));
    }

    @Override
    public boolean isIdField(Field field) {
        return "id".equals(field.getName());
    }

    /**
     * 有Query注解时执行其语句(#{#name}绑定Param注解同名参数),否则按Where注解的列查询返回类型对应的表
     */
    @Override
    public Object selectByMethod(Method method, Function<Method, String[]> parameterNames, Object... args) {
        Parameter[] parameters = method.getParameters();
        boolean many = Collection.class.isAssignableFrom(method.getReturnType());
        Class<?> cls = many ? (Class<?>) ((ParameterizedType) method.getGenericReturnType()).getActualTypeArguments()[0] : method.getReturnType();
        List<Object> params = new ArrayList<>();
        String sql;
        Query query = method.getAnnotation(Query.class);
        if (query != null) {
            String[] names = parameterNames.apply(method);
            Map<String, Object> values = new HashMap<>();
            for (int i = 0; i < parameters.length; i++) {
                Param param = parameters[i].getAnnotation(Param.class);
                values.put(param == null ? names[i] : param.value(), args[i]);
            }
            Matcher matcher = PLACEHOLDER.matcher(query.value());
            while (matcher.find()) params.add(values.get(matcher.group(1)));
            sql = matcher.replaceAll("?");
        } else {
            StringJoiner where = new StringJoiner(" and ", " where ", "").setEmptyValue("");
            for (int i = 0; i < parameters.length; i++) {
                Where w = parameters[i].getAnnotation(Where.class);
                if (w == null) continue;
                where.add(w.column() + " = ?");
                params.add(args[i]);
            }
            sql = "select * from " + column(cls.getSimpleName()) + where;
        }
        List<Object> rows = query(sql, params, cls);
        return many ? rows : rows.isEmpty() ? null : rows.get(0);
    }

    private List<Object> query(String sql, List<Object> params, Class<?> cls) {
        return execute(sql, params, ps -> {
            List<Object> rows = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) rows.add(AccessibleHelp.isCommon(cls) ? rs.getObject(1, wrap(cls)) : row(rs, cls));
            }
            return rows;
        });
    }

    private Object row(ResultSet rs, Class<?> cls) throws SQLException {
        ResultSetMetaData metaData = rs.getMetaData();
        Map<String, Integer> columns = new HashMap<>();
        for (int i = 1; i <= metaData.getColumnCount(); i++) columns.put(metaData.getColumnLabel(i).toLowerCase(), i);
        Object entity = AccessibleHelp.newObject(cls);
        for (Field field : AccessibleHelp.fields(cls)) {
            Integer i = columns.get(column(field.getName()));
            Object value = i == null ? null : rs.getObject(i, wrap(field.getType()));
            if (value != null) set(field, entity, value);
        }
        return entity;
    }

    private <R> R execute(String sql, List<Object> params, SqlFunction<R> func) {
        try (Connection connection = dataSource.getConnection(); PreparedStatement ps = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.size(); i++) ps.setObject(i + 1, params.get(i));
            return func.apply(ps);
        } catch (SQLException e) {
            throw PRException.of(e);
        }
    }

    private interface SqlFunction<R> {
        R apply(PreparedStatement ps) throws SQLException;
    }

    private static void set(Field field, Object entity, Object value) {
        try {
            field.set(entity, value);
        } catch (IllegalAccessException e) {
            throw PRException.of(e);
        }
    }

    private static Class<?> wrap(Class<?> cls) {
        return MethodType.methodType(cls).wrap().returnType();
    }

    /**
     * userName -> user_name
     */
    private static String column(String name) {
        return name.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase();
    }
}

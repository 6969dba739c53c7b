/*
 * Rewrites each method annotated with Cacheable at compile time so that its body first consults a
 * local cache and runs the original code only on a miss. process finds the annotated elements, and
 * its tree translator hands each method declaration to localCache. localCache builds a new
 * statement list from the cache lookup plus the old body with its returns rewritten, and that list
 * then replaces the method body. cacheKey builds the String.join expression used as the cache key,
 * choosing String.valueOf or Cache.generateKey for each parameter through isCommon. cacheKey is
 * static and takes its TreeMaker and MethodHelp as arguments instead of the inherited fields.
 */
package shz.spring.ap;

import com.sun.source.tree.Tree;
import com.sun.tools.javac.code.Flags;
import com.sun.tools.javac.code.TypeTag;
import com.sun.tools.javac.tree.JCTree.JCAnnotation;
import com.sun.tools.javac.tree.JCTree.JCExpression;
import com.sun.tools.javac.tree.JCTree.JCMethodDecl;
import com.sun.tools.javac.tree.JCTree.JCMethodInvocation;
import com.sun.tools.javac.tree.JCTree.JCPrimitiveTypeTree;
import com.sun.tools.javac.tree.JCTree.JCReturn;
import com.sun.tools.javac.tree.JCTree.JCStatement;
import com.sun.tools.javac.tree.JCTree.JCVariableDecl;
import com.sun.tools.javac.tree.TreeMaker;
import com.sun.tools.javac.tree.TreeTranslator;
import com.sun.tools.javac.util.List;
import com.sun.tools.javac.util.ListBuffer;

import java.util.Collections;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.processing.RoundEnvironment;
import javax.lang.model.element.Element;
import javax.lang.model.element.TypeElement;
import javax.lang.model.type.TypeKind;
import javax.lang.model.util.Types;
import javax.tools.Diagnostic;

import shz.PRException;
import shz.Validator;
import shz.ast.BaseAnnotationProcessor;
import shz.ast.MethodHelp;
import shz.cache.Cacheable;

/**
 * 缓存注解处理器
 */
public final class CacheAnnotationProcessor extends BaseAnnotationProcessor {

    /**
     * Only a round that is neither in error nor the final one rewrites anything; the other two
     * cases just print a note. The method always returns false, so the annotation stays unclaimed
     * for other processors.
     */
    @Override
    public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment roundEnv) {
        if (roundEnv.errorRaised()) {
            messager.printMessage(Diagnostic.Kind.NOTE, "CacheAnnotationProcessor:errorRaised");
        } else if (roundEnv.processingOver()) {
            messager.printMessage(Diagnostic.Kind.NOTE, "CacheAnnotationProcessor:processingOver");
        } else {
            // Each element annotated with Cacheable is translated in place; its annotation is read
            // once per element and captured by the anonymous translator below.
            Set<? extends Element> elementsAnnotatedWith = roundEnv.getElementsAnnotatedWith(Cacheable.class);
            for (Element element : elementsAnnotatedWith) {
                Cacheable cacheable = element.getAnnotation(Cacheable.class);
                javacTrees.getTree(element).accept(new TreeTranslator() {
                    @Override
                    public void visitMethodDef(JCMethodDecl jcMethodDecl) {
                        // Setting treeMaker.pos first gives every node built for this method the
                        // method's own source position.
                        treeMaker.pos = jcMethodDecl.pos;
                        // localCache fills this list for MAP, LRU and LFU, and the old body's
                        // statements are copied into it with their returns rewritten, so it must
                        // run before the body is swapped below.
                        ListBuffer<JCStatement> statements = new ListBuffer<>();
                        switch (cacheable.cacheType()) {
                            case MAP:
                            case LRU:
                            case LFU:
                                localCache(cacheable, jcMethodDecl, statements);
                                break;
                        }
                        // The new block keeps the old body's flags but holds only the generated
                        // statements, which already include the rewritten original ones.
                        jcMethodDecl.body = treeMaker.Block(jcMethodDecl.body.flags, statements.toList());
                        // Calling super lets TreeTranslator continue into the children of the
                        // rewritten method.
                        super.visitMethodDef(jcMethodDecl);
                    }
                });
            }
        }
        return false;
    }

    /**
     * use {@link shz.cache.LocalCache}
     * <pre>
     * <code>@Cacheable(name = "test", capacity = 2)</code>
     * public List&lt;Integer&gt; test(int limit, UserDTO dto) {
     *      return Collections.singletonList(limit);
     * }
     *
     *
     *
     * becomes >>>>>>>>>>>>>>>>>>>
     *
     *
     *
     * public List&lt;Integer&gt; test(int limit, UserDTO dto) {
     *      Cache localCache$_ = LocalCache.CACHE.computeIfAbsent("test", k$_ -> new XxxCache(2, RefType.valueOf(...)));
     *      String localCacheKey$_ = String.join(":", String.valueOf(limit), Cache.generateKey(null, dto));
     *      List&lt;Integer&gt; result$_ = (List&lt;Integer&gt;) localCache$_.get(localCacheKey$_);
     *      if (Objects.nonNull(result$_)) return result$_;
     *      if (localCache$_.containsKey(localCacheKey$_)) return null;
     *      {
     *          result$_ = Validator.off(Collections.singletonList(limit));
     *          localCache$_.put(localCacheKey$_, result$_);
     *          return result$_;
     *      }
     * }
     * </pre>
     */
    private void localCache(Cacheable cacheable, JCMethodDecl jcMethodDecl, ListBuffer<JCStatement> statements) {
        // var localCache$_ = LocalCache.CACHE.computeIfAbsent(cacheable.name(),
        //                  k$_ -> new <cacheType(cacheable)>(cacheable.capacity(), RefType.valueOf(cacheable.refType().name())));
        statements.append(methodHelp.varDef(
                Flags.PARAMETER, "localCache$_",
                "shz.cache.Cache",
                methodHelp.apply(
                        "shz.cache.LocalCache.CACHE.computeIfAbsent",
                        List.of(
                                treeMaker.Literal(cacheable.name()),
                                treeMaker.Lambda(
                                    List.of(methodHelp.varDef(Flags.LAMBDA_METHOD, "k$_", "String", null)),
                                    methodHelp.block(List.of(
                                            treeMaker.Return(
                                                    methodHelp.newClass(
                                                        cacheType(cacheable),
                                                        List.of(
                                                                treeMaker.Literal(TypeTag.INT, cacheable.capacity()),
                                                                methodHelp.apply(
                                                                        "shz.cache.RefType.valueOf",
                                                                        List.of(treeMaker.Literal(cacheable.refType().name()))
                                                                )
                                                        )
                                                    )
                                            )
                                )))
                        )
                )
        ));
        // var localCacheKey$_ = String.join(":", String.valueOf(limit), Cache.generateKey(null, dto));
        statements.append(methodHelp.varDef(Flags.PARAMETER, "localCacheKey$_", "String", cacheKey(
                        null, "shz.cache.CacheKey", jcMethodDecl.params,
                        treeMaker, methodHelp
                )));
        // var result$_ = (Xxx) localCache$_.get(localCacheKey$_); a primitive Xxx is held in its box type
        JCExpression resultType = jcMethodDecl.restype;
        // Primitive types and void are both parsed as JCPrimitiveTypeTree; isPrimitive is false
        // for VOID, so primitive holds only for value types such as int.
        TypeKind resultKind = resultType instanceof JCPrimitiveTypeTree ? ((JCPrimitiveTypeTree) resultType).getPrimitiveTypeKind() : null;
        boolean primitive = resultKind != null && resultKind.isPrimitive();
        if (primitive) {
            Types types = processingEnv.getTypeUtils();
            // A cached value is held as an object, so result$_ is declared and cast as the box
            // class: for int, boxedClass gives java.lang.Integer, and select turns that qualified
            // name into a type expression.
            resultType = methodHelp.select(types.boxedClass(types.getPrimitiveType(resultKind)).getQualifiedName().toString());
        }
        // The cast narrows whatever get hands back to the declared result type; when nothing is
        // stored, result$_ stays null and the nonNull check below falls through.
        statements.append(methodHelp.varDef(Flags.PARAMETER, "result$_", resultType,
                treeMaker.TypeCast(
                        resultType,
                        methodHelp.apply("localCache$_.get", "localCacheKey$_")
                )
        ));
        // if (Objects.nonNull(result$_)) {
        //    return result$_;
        // }
        statements.append(treeMaker.If(
                methodHelp.apply("java.util.Objects.nonNull", "result$_"),
                treeMaker.Return(methodHelp.ident("result$_")),
                null)
        );
        // if (localCache$_.containsKey(localCacheKey$_)) {
        //     return null;
        // }
        // (not for a primitive Xxx, whose cached value is never null)
        if (!primitive) statements.append(treeMaker.If(
                methodHelp.apply("localCache$_.containsKey", "localCacheKey$_"),
                treeMaker.Return(treeMaker.Literal(TypeTag.BOT, null)),
                null)
        );
        // rewrite every return statement of the method body:
        // {
        //      result$_ = Validator.off(expr);
        //      localCache$_.put(localCacheKey$_, result$_);
        //      return result$_;
        // }
        methodHelp.visit(statements, jcMethodDecl.body, stat -> {
            // methodHelp.visit is given the generated statements together with the old body, and
            // this callback decides per statement: a return is replaced by a block that caches the
            // value, anything else is kept.
            if (stat.getKind() == Tree.Kind.RETURN) {
                JCReturn jcReturn = (JCReturn) stat;
                // The returned expression goes through Validator.off and is assigned to result$_,
                // stored under the same key, then returned, so a later call with an equal key is
                // answered by the lookup above.
                return methodHelp.block(List.of(
                        treeMaker.Exec(methodHelp.assign("result$_", "shz.Validator.off", List.of(jcReturn.expr))),
                        treeMaker.Exec(methodHelp.apply("localCache$_.put", "localCacheKey$_", "result$_")),
                        // return result$_;
                        treeMaker.Return(methodHelp.ident("result$_"))
                ));
            }
            // Statements that are not returns pass through unchanged.
            return stat;
        });
    }

    /**
     * 缓存器资源类型
     */
    private String cacheType(Cacheable cacheable) {
        // Gives the class that localCache instantiates inside its computeIfAbsent lambda, e.g. LRU
        // gives shz.cache.LruCache; any other value throws PRException.impossible().
        switch (cacheable.cacheType()) {
            case MAP: return "shz.cache.MapCache";
            case LRU: return "shz.cache.LruCache";
            case LFU: return "shz.cache.LfuCache";
            default: throw PRException.impossible();
        }
    }

    /**
     * cache key exp
     * <pre>
     * <code>@Cacheable
     * String test(@CacheKey String k1, @CacheKey SqlQuery k2, CacheKey k3)</code>
     *
     *
     * becomes >>>>>>>>>>>>>>>>>>>
     *
     *
     * String.join(":", String.valueOf(k1), Cache.generateKey(null, k2))
     * </pre>
     */
    public static JCMethodInvocation cacheKey(String key, String annotationTypeName, List<JCVariableDecl> params,
                                              TreeMaker treeMaker, MethodHelp methodHelp) {
        // These become the arguments of String.join, in order.
        ListBuffer<JCExpression> list = new ListBuffer<>();
        // first element is the delimiter of String.join
        list.append(treeMaker.Literal(":"));
        // A non-blank key becomes the first joined part, ahead of every parameter part.
        if (Validator.nonBlank(key)) list.append(treeMaker.Literal(key));
        // key custom
        boolean keyAnnotated = false;
        // Compiled once per call and reused for every parameter; on keys = {"id", "title"}, group
        // 1 captures "id", "title", and a single keys = "id" is matched as well.
        Pattern pattern = Pattern.compile("keys\\s*=\\s*\\{?(\\s*\"?\\s*[\\w\\._]+(\\s*\"?\\s*,\\s*\"?\\s*[\\w\\._]+)*\\s*\"?\\s*)\\}?");
        // A parameter counts only if one of its annotations has exactly the qualified type name
        // passed in, which localCache gives as shz.cache.CacheKey.
        for (JCVariableDecl param : params) {
            if (param.mods != null && param.mods.annotations != null) {
                for (JCAnnotation annotation : param.mods.annotations) {
                    // Annotations whose type is not yet resolved are skipped, since their
                    // qualified name cannot be compared.
                    if (annotation.annotationType == null || annotation.annotationType.type == null) continue;
                    if (annotationTypeName.equals(annotation.annotationType.type.toString())) {
                        keyAnnotated = true;
                        // isCommon checks the parameter's type as written in the source; listed
                        // simple types are turned into text directly with String.valueOf.
                        if (isCommon(param.vartype.toString())) {
                            // simple type val
                            list.append(methodHelp.apply("String.valueOf", param.name.toString()));
                        } else {
                            // Other types are keyed by Cache.generateKey, which is called with a
                            // null literal first and the parameter itself second.
                            ListBuffer<JCExpression> appendKeyList = new ListBuffer<>();
                            appendKeyList.append(treeMaker.Literal(TypeTag.BOT, null));
                            appendKeyList.append(methodHelp.ident(param.name.toString()));
                            // complex type
                            // annotation.args.get(0)).toString(): keys = {"id", "title", "code"}
                            if (annotation.args != null && annotation.args.length() > 0) {
                                // The annotation's first argument is searched as source text; on a
                                // match, the arguments methodHelp.analysisValue builds from the
                                // captured names are appended after the parameter.
                                Matcher matcher = pattern.matcher(annotation.args.get(0).toString());
                                // $keys: id, title, code
                                if (matcher.find()) appendKeyList.appendList(methodHelp.analysisValue(matcher.group(1), true));
                            }
                            // generate result
                            list.append(methodHelp.apply("shz.cache.Cache.generateKey", appendKeyList.toList()));
                        }
                    }
                }
            }
        }
        // Without any key-annotated parameter, every parameter contributes in declaration order,
        // using the same simple-or-complex split but with no key names.
        if (!keyAnnotated) {
            for (JCVariableDecl param : params) {
                if (isCommon(param.vartype.toString())) {
                    // simple type val
                    list.append(methodHelp.apply("String.valueOf", param.name.toString()));
                } else {
                    list.append(methodHelp.apply("shz.cache.Cache.generateKey", List.of(treeMaker.Literal(TypeTag.BOT, null), methodHelp.ident(param.name.toString()))));
                }
            }
        }
        // E.g. for (int limit, UserDTO dto) with nothing annotated this gives String.join(":",
        // String.valueOf(limit), Cache.generateKey(null, dto)); with limit 5, the first part is
        // "5".
        return methodHelp.apply("String.join", list.toList());
    }

    /**
     * common type
     */
    @SuppressWarnings("SwitchStatementWithoutDefaultBranch")
    private static boolean isCommon(String typeName) {
        // Matching is on exact type text, so a user-defined enum type name is not listed here and
        // goes through generateKey like any other class.
        switch(typeName) {
            case "Boolean": case "boolean":
            case "Byte": case "byte":
            case "Character": case "char":
            case "Short": case "short":
            case "Integer": case "int":
            case "Long": case "long":
            case "Double": case "double":
            case "Float": case "float":
            case "String": case "Number":
            case "BigInteger": case "BigDecimal":
            case "TemporalAccessor": case "TemporalAdjuster":
            case "LocalDateTime": case "Instant":
            case "ZonedDateTime": case "Date":
            case "Enum":
                return true;
        }
        return false;
    }

    @Override
    public Set<String> getSupportedAnnotationTypes() {
        // Only Cacheable is requested, so process receives just the elements carrying it.
        return Collections.singleton(Cacheable.class.getCanonicalName());
    }

}

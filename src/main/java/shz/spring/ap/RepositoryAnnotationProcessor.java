/*
 * Adds parameter annotations at compile time to the methods of types marked Repository. For each
 * method, process first checks for shz.jdbc.annotation.query.Query. If the method has it, each
 * parameter without Param gets @Param holding its own name. Otherwise each parameter without Where
 * gets @Where(column = ...), and an existing Where with no column attribute gets one. toColumnName
 * derives that column from the parameter name, and the existing trees are edited in place while
 * annotations already present are kept.
 */
package shz.spring.ap;

import com.sun.tools.javac.tree.JCTree.JCAnnotation;
import com.sun.tools.javac.tree.JCTree.JCExpression;
import com.sun.tools.javac.tree.JCTree.JCMethodDecl;
import com.sun.tools.javac.tree.JCTree.JCVariableDecl;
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
import javax.tools.Diagnostic;

import shz.ast.BaseAnnotationProcessor;
import shz.jdbc.annotation.Repository;

/**
 * @see Repository
 */
public class RepositoryAnnotationProcessor extends BaseAnnotationProcessor {

    /**
     * <pre>
     * <code>
     * public interface UserRepository {
     *     &#064;Query("select * from user where name=#{#userName}")
     *     User byName(String userName);
     *
     *     User byIdOrName(Long id, String userName);
     * }
     *
     *
     * becomes >>>>>>>>>>>>>>>>>>>
     *
     *
     * public interface UserRepository {
     *     &#064;Query("select * from user where name=#{#userName}")
     *     User byName(&#064;Param("userName") String userName);
     *
     *     User byIdOrName(&#064;Where(column = "id") Long id, &#064;Where(column = "user_name") String userName);
     * }
     * </code>
     * </pre>
     */
    @Override
    public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment roundEnv) {
        // Only a normal round edits trees; an error round or the final round just prints a note.
        if (roundEnv.errorRaised()) {
            messager.printMessage(Diagnostic.Kind.NOTE, "RepositoryAnnotationProcessor:errorRaised");
        } else if (roundEnv.processingOver()) {
            messager.printMessage(Diagnostic.Kind.NOTE, "RepositoryAnnotationProcessor:processingOver");
        } else {
            // The translator is applied to the tree of each Repository element, so visitMethodDef
            // runs for the methods declared in it.
            Set<? extends Element> elements = roundEnv.getElementsAnnotatedWith(Repository.class);
            for (Element element : elements) {
                javacTrees.getTree(element).accept(new TreeTranslator() {
                    @Override
                    public void visitMethodDef(JCMethodDecl jcMethodDecl) {
                        /*
                        Checks if the method has query annotation
                         */
                        boolean query = false;
                        // The query flag decides which annotation every parameter of this method
                        // receives: Param when true, Where when false.
                        if (jcMethodDecl.mods != null && jcMethodDecl.mods.annotations != null) {
                            for (JCAnnotation annotation : jcMethodDecl.mods.annotations) {
                                // Comparison is against the resolved type's qualified name; the
                                // first Query found is enough.
                                if (annotation.annotationType == null ||
                                        !"shz.jdbc.annotation.query.Query".equals(annotation.annotationType.type.toString())) {
                                    continue;
                                }
                                query = true;
                                break;
                            }
                        }
                        // Parameters without a modifiers tree are left untouched.
                        List<JCVariableDecl> params = jcMethodDecl.params;
                        for (JCVariableDecl param : params) {
                            // if existed value ignore it, if null generate
                            if (param.mods != null) {
                                // With no annotations at all, the list is replaced by a single
                                // generated one.
                                if (param.mods.annotations == null || param.mods.annotations.length() == 0) {
                                    // wrap to Param/Where
                                    if (query) {
                                        // For userName this produces @Param("userName"), the name
                                        // the query text refers to.
                                        param.mods.annotations = List.of(treeMaker.Annotation(
                                                methodHelp.select("shz.jdbc.annotation.query.Param"),
                                                List.of(treeMaker.Literal(param.name.toString()))
                                        ));
                                    } else {
                                        // For userName this produces @Where(column = "user_name").
                                        param.mods.annotations = List.of(treeMaker.Annotation(
                                                methodHelp.select("shz.jdbc.annotation.query.Where"),
                                                List.of(
                                                        treeMaker.Assign(
                                                                methodHelp.ident("column"),
                                                                treeMaker.Literal(toColumnName(param))
                                                        )
                                                )
                                        ));
                                    }
                                } else {
                                    // exists annotations
                                    JCAnnotation at = null;
                                    // Only the annotation matching the method's mode is looked
                                    // for; a Where on a query method, or a Param on any other
                                    // method, counts as absent.
                                    for (JCAnnotation annotation : param.mods.annotations) {
                                        if (annotation.annotationType == null) continue;
                                        String annotationName = annotation.annotationType.type.toString();
                                        if (query) {
                                            if ("shz.jdbc.annotation.query.Param".equals(annotationName)) {
                                                at = annotation;
                                                break;
                                            }
                                        } else {
                                            if ("shz.jdbc.annotation.query.Where".equals(annotationName)) {
                                                at = annotation;
                                                break;
                                            }
                                        }
                                    }
                                    // Nothing matching was found, so a new annotation is added
                                    // after the existing ones, leaving those untouched.
                                    if (at == null) {
                                        // append Param/Where
                                        ListBuffer<JCAnnotation> annotations = new ListBuffer<>();
                                        annotations.appendList(param.mods.annotations);
                                        if (query) {
                                            annotations.append(treeMaker.Annotation(
                                                    methodHelp.select("shz.jdbc.annotation.query.Param"),
                                                    List.of(treeMaker.Literal(param.name.toString()))
                                            ));
                                        } else {
                                            annotations.append(treeMaker.Annotation(
                                                    methodHelp.select("shz.jdbc.annotation.query.Where"),
                                                    List.of(
                                                            treeMaker.Assign(
                                                                    methodHelp.ident("column"),
                                                                    treeMaker.Literal(toColumnName(param))
                                                            )
                                                    )
                                            ));
                                        }
                                        // The rebuilt list replaces the parameter's annotations;
                                        // the original list is not modified.
                                        param.mods.annotations = annotations.toList();
                                    } else if (!query) {
                                        // an existing Param is kept as is
                                        // Where has no column attr
                                        if (at.args == null || at.args.length() == 0) {
                                            // append default attr
                                            at.args = List.of(
                                                    treeMaker.Assign(
                                                            methodHelp.ident("column"),
                                                            treeMaker.Literal(toColumnName(param))
                                                    )
                                            );
                                        } else {
                                            // Other Where arguments may exist, so only a missing
                                            // column attribute is added.
                                            boolean exist = false;
                                            // Matches argument text of the form column =
                                            // "user_name", with letters, digits, underscores or
                                            // dots inside the quotes.
                                            Pattern pattern = Pattern.compile("column\\s*=\\s*\"[\\w\\._]+\"");
                                            for (JCExpression arg : at.args) {
                                                Matcher matcher = pattern.matcher(arg.toString());
                                                // The assignment records whether this argument
                                                // matches; the loop stops at the first that does.
                                                if (exist = matcher.find()) {
                                                    break;
                                                }
                                            }
                                            // The column attribute is appended after the arguments
                                            // already present.
                                            if (!exist) {
                                                // append column attr
                                                ListBuffer<JCExpression> args = new ListBuffer<>();
                                                args.appendList(at.args);
                                                args.append(treeMaker.Assign(
                                                        methodHelp.ident("column"),
                                                        treeMaker.Literal(toColumnName(param))
                                                ));
                                                at.args = args.toList();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Calling super lets the translator continue into the method's children
                        // after its parameters were edited.
                        super.visitMethodDef(jcMethodDecl);
                    }
                });
            }
        }
        // Returning false leaves the Repository annotation unclaimed for other processors.
        return false;
    }

    /**
     * parameter name to column name, e.g. userName -> user_name
     */
    private String toColumnName(JCVariableDecl param) {
        // Converts camel case to snake case one character at a time; e.g. userName becomes
        // user_name.
        String name = param.name.toString();
        // The first character is only lowercased, so a leading capital never gets an underscore
        // before it.
        char c = Character.toLowerCase(name.charAt(0));
        int len;
        // A one-letter name is returned lowercased, e.g. X gives x.
        if ((len = name.length()) == 1) {
            return c + "";
        }
        StringBuilder sb = new StringBuilder().append(c);
        // Only the characters between the first and the last are checked for capitals; each
        // capital becomes an underscore followed by its lowercase form.
        for (int i = 1; i < len - 1; i++) {
            c = name.charAt(i);
            if (Character.isUpperCase(c)) {
                sb.append('_').append(Character.toLowerCase(c));
            } else {
                sb.append(c);
            }
        }
        // The last character is only lowercased, with no underscore, so userN gives usern.
        sb.append(Character.toLowerCase(name.charAt(len - 1)));
        return sb.toString();
    }

    @Override
    public Set<String> getSupportedAnnotationTypes() {
        // Only Repository is requested, so process receives just the types carrying it.
        return Collections.singleton(Repository.class.getCanonicalName());
    }

}

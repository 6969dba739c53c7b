// Stand-in for the shz core library: only what shz-spring calls.
package shz.ast;

import com.sun.tools.javac.api.JavacTrees;
import com.sun.tools.javac.processing.JavacProcessingEnvironment;
import com.sun.tools.javac.tree.TreeMaker;
import com.sun.tools.javac.util.Context;
import com.sun.tools.javac.util.Names;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.Messager;
import javax.annotation.processing.ProcessingEnvironment;
import javax.lang.model.SourceVersion;

/**
 * 改写javac语法树的注解处理器
 */
public abstract class BaseAnnotationProcessor extends AbstractProcessor {
    protected Messager messager;
    protected JavacTrees javacTrees;
    protected TreeMaker treeMaker;
    protected MethodHelp methodHelp;

    @Override
    public synchronized void init(ProcessingEnvironment processingEnv) {
        super.init(processingEnv);
        Context context = ((JavacProcessingEnvironment) processingEnv).getContext();
        messager = processingEnv.getMessager();
        javacTrees = JavacTrees.instance(context);
        treeMaker = TreeMaker.instance(context);
        methodHelp = new MethodHelp(treeMaker, Names.instance(context));
    }

    @Override
    public SourceVersion getSupportedSourceVersion() {
        return SourceVersion.latestSupported();
    }
}

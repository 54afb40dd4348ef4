// Stand-in for the maker's trollcomponent library (not served by any registry): written from this project's callers.
package br.com.meldevia.trollcomponent;

import java.util.Arrays;

import javafx.scene.Node;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;

/**
 * The main screen's shortcut area: a grid of colunas x linhas cells laid over the given pane, each
 * holding at most one node. getGrade()[x][y] is the node in column x, row y. In edit mode
 * (setPermiteEditar(true)) nodes are dragged with the mouse and dropped into the nearest cell,
 * trading places with a node already there; clicks do not reach them.
 */
public class MovePane extends Pane {

    private static final double MARGEM = 10;
    private static final double ESPACO = 10;

    private final Node[][] grade;
    private boolean permiteEditar = false;
    private double arrasteX;
    private double arrasteY;

    /**
     * Adds itself on top of pai's children.
     */
    public MovePane(int colunas, int linhas, Pane pai) {
        grade = new Node[Math.max(1, colunas)][Math.max(1, linhas)];
        getStyleClass().add("move-pane");
        pai.getChildren().add(this);
    }

    /**
     * Places node in cell (x, y); when that cell is taken or outside the grid, in the first free
     * cell (by rows). A node with no free cell is left out.
     */
    public void add(Node node, int x, int y) {
        int[] celula = celulaLivre(x, y);
        if (celula == null) {
            return;
        }
        grade[celula[0]][celula[1]] = node;
        getChildren().add(node);
        node.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> {
            if (permiteEditar) {
                arrasteX = event.getSceneX() - node.getLayoutX();
                arrasteY = event.getSceneY() - node.getLayoutY();
                node.toFront();
                event.consume();
            }
        });
        node.addEventFilter(MouseEvent.MOUSE_DRAGGED, event -> {
            if (permiteEditar) {
                node.relocate(event.getSceneX() - arrasteX, event.getSceneY() - arrasteY);
                event.consume();
            }
        });
        node.addEventFilter(MouseEvent.MOUSE_RELEASED, event -> {
            if (permiteEditar) {
                soltar(node);
                event.consume();
            }
        });
        node.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> {
            if (permiteEditar) {
                event.consume();
            }
        });
        posicionarNode();
    }

    public void removeTudo() {
        getChildren().clear();
        for (Node[] coluna : grade) {
            Arrays.fill(coluna, null);
        }
    }

    public Node[][] getGrade() {
        return grade;
    }

    public boolean permiteEditar() {
        return permiteEditar;
    }

    public void setPermiteEditar(boolean permiteEditar) {
        this.permiteEditar = permiteEditar;
        setStyle(permiteEditar ? "-fx-border-color: derive(-fx-base, -30%); -fx-border-style: segments(6, 6); -fx-border-width: 2;" : "");
    }

    /**
     * Moves every node to the place of its cell.
     */
    public void posicionarNode() {
        for (int x = 0; x < grade.length; x++) {
            for (int y = 0; y < grade[x].length; y++) {
                if (grade[x][y] != null) {
                    grade[x][y].relocate(MARGEM + x * larguraCelula(), MARGEM + y * alturaCelula());
                }
            }
        }
    }

    /**
     * Rebuilds the grid from where the nodes are now (each to the cell nearest to it, or the next
     * free one) and moves them onto their cells.
     */
    public void alinharGrade() {
        Node[] nos = getChildren().toArray(new Node[0]);
        for (Node[] coluna : grade) {
            Arrays.fill(coluna, null);
        }
        for (Node no : nos) {
            int[] celula = celulaLivre(colunaDe(no), linhaDe(no));
            if (celula != null) {
                grade[celula[0]][celula[1]] = no;
            }
        }
        posicionarNode();
    }

    private void soltar(Node node) {
        int[] origem = celulaDe(node);
        int x = Math.min(Math.max(colunaDe(node), 0), grade.length - 1);
        int y = Math.min(Math.max(linhaDe(node), 0), grade[0].length - 1);
        if (origem != null) {
            grade[origem[0]][origem[1]] = grade[x][y];
        }
        grade[x][y] = node;
        posicionarNode();
    }

    private int colunaDe(Node node) {
        return (int) Math.round((node.getLayoutX() - MARGEM) / larguraCelula());
    }

    private int linhaDe(Node node) {
        return (int) Math.round((node.getLayoutY() - MARGEM) / alturaCelula());
    }

    private int[] celulaDe(Node node) {
        for (int x = 0; x < grade.length; x++) {
            for (int y = 0; y < grade[x].length; y++) {
                if (grade[x][y] == node) {
                    return new int[]{x, y};
                }
            }
        }
        return null;
    }

    private int[] celulaLivre(int x, int y) {
        if (x >= 0 && y >= 0 && x < grade.length && y < grade[0].length && grade[x][y] == null) {
            return new int[]{x, y};
        }
        for (int linha = 0; linha < grade[0].length; linha++) {
            for (int coluna = 0; coluna < grade.length; coluna++) {
                if (grade[coluna][linha] == null) {
                    return new int[]{coluna, linha};
                }
            }
        }
        return null;
    }

    private double larguraCelula() {
        return getChildren().stream().mapToDouble(n -> n.prefWidth(-1)).max().orElse(150) + ESPACO;
    }

    private double alturaCelula() {
        return getChildren().stream().mapToDouble(n -> n.prefHeight(-1)).max().orElse(74) + ESPACO;
    }
}

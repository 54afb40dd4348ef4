// Stand-in for the maker's dirpath library (not served by any registry): written from this project's callers.
package br.com.meldevia.dirpath.temporario.thread;

import br.com.meldevia.ommegalog.OmmegaLog;

/**
 * Runs a task on a background daemon thread at once and then every intervalo milliseconds, until
 * interrompida.
 */
public class ThreadWrapper {

    private final long intervalo;
    private final Runnable tarefa;
    private Thread thread;

    public ThreadWrapper(long intervalo, Runnable tarefa) {
        this.intervalo = intervalo;
        this.tarefa = tarefa;
    }

    public synchronized void iniciar() {
        if (rodando()) {
            return;
        }
        thread = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    tarefa.run();
                } catch (RuntimeException ex) {
                    // One failed run is logged; the next one still comes.
                    OmmegaLog.exception(ex);
                }
                try {
                    Thread.sleep(intervalo);
                } catch (InterruptedException ex) {
                    return;
                }
            }
        }, "ThreadWrapper");
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized boolean rodando() {
        return thread != null && thread.isAlive();
    }

    public synchronized void interromper() {
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
    }
}

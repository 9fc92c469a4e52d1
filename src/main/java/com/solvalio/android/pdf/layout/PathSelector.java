package com.solvalio.android.pdf.layout;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.shapes.Shape;

import java.util.Collection;
import java.util.List;

/**
 * A PathSelector object maintains a separate thread that generates quadrilaterals
 * for the draggable path.
 *
 */
public class PathSelector {

    /**
     * Each request kind has one slot, so a newer request replaces one not yet taken. Example: two
     * setMovePoint calls before the worker runs leave only the second point.
     */
    private class Worker extends Thread {

        /**
         * The path builder used to build the draggable and selectable paths.
         */
        private QuadBuilder engine;

        /**
         * The task we are currently working on.
         */
        private Task current;

        /**
         * The last matrix transform we received.
         */
        private Matrix transformMatrix;

        /**
         * The last point used to extend the path.
         */
        private PointF extendPoint;

        /**
         * The last point used to move the path.
         */
        private PointF movePoint;

        /**
         * The last task used to fetch a shape.
         */
        private Task pendingFetch;

        /**
         * The load task to execute.
         */
        private Task loadTask;

        /**
         * The last fetched quadrilaterals.
         */
        private Collection<PointF[]> quadrilaterals;

        /**
         * The last fetched selection shape.
         */
        private Shape selectionShape;

        /**
         * True if we are waiting for another task.
         */
        private boolean waiting;

        /**
         * True if we have quadrilaterals ready.
         */
        private boolean ready;

        /**
         * True if the quadrilaterals need to be rebuilt because the path changed.
         */
        private boolean dirty = true;

        /**
         * True if a move task was selected since the last fetch task.
         */
        private boolean movePending;


        @Override
        public void run() {
            // The loop ends only when wait() is interrupted.
            while (true) {
                Task task;
                synchronized (this) {
                    while (!hasWork()) {
                        try {
                            // Setting waiting and notifying wakes awaitQuadrilaterals, which
                            // blocks until the worker is idle.
                            waiting = true;
                            notify();
                            wait();
                        } catch (InterruptedException ex) {
                            return;
                        } finally {
                            waiting = false;
                        }
                    }
                    // A task is chosen under the monitor but executed outside it, so callers can
                    // keep queuing requests while the engine works.
                    selectNextTask();
                    task = current;
                    current = null;
                }
                if (task != null) {
                    task.execute();
                }
            }
        }

        /**
         * Returns true if the worker has more work to do.
         */
        private boolean hasWork() {
            // Until a load is queued or an engine exists, other requests are held and the worker
            // keeps waiting.
            return (loadTask != null || engine != null) &&
                   (loadTask != null || extendPoint != null || movePoint != null ||
                    pendingFetch != null || transformMatrix != null);
        }

        /**
         * Selects the next task to be executed.
         */
        private void selectNextTask() {
            // Priority is load, transform, extend, move, fetch. A transform is applied right here
            // under the monitor, not as a task.
            if (loadTask != null) {
                current = loadTask;
                loadTask = null;
            } else if (transformMatrix != null) {
                engine.transform(transformMatrix);
                transformMatrix = null;
            } else if (extendPoint != null) {
                current = new ExtendTask(extendPoint);
                extendPoint = null;
            } else if (!movePending && movePoint != null || pendingFetch == null) {
                if (movePoint != null) {
                    current = new MoveTask(movePoint);
                    movePoint = null;
                    movePending = true;
                }
            } else {
                current = pendingFetch;
                pendingFetch = null;
                movePending = false;
            }
        }

        /**
         * Returns the most recently fetched selection shape.
         */
        public synchronized Shape getSelectionShape() {
            return selectionShape;
        }

        /**
         * Sets the matrix used to transform the path.
         */
        public synchronized void setTransformMatrix(Matrix matrix) {
            transformMatrix = matrix;
            notify();
        }

        /**
         * Sets a point to move the draggable path to.
         */
        public synchronized void setMovePoint(PointF point) {
            movePoint = point;
            notify();
        }

        /**
         * Enqueue a path to be selected.
         */
        public synchronized void enqueueLoad(List<Glyph> polygons) {
            loadTask = new LoadTask(polygons);
            notify();
        }

        /**
         * Returns the most recently fetched quadrilaterals and clears the ready flag.
         */
        public synchronized Collection<PointF []> takeQuadrilaterals() {
            // This may return results from an earlier fetch, or null before any fetch has
            // finished.
            ready = false;
            return quadrilaterals;
        }

        /**
         * Enqueues a point to use to extend the draggable path.
         */
        public synchronized void setExtendPoint(PointF point) {
            extendPoint = point;
            notify();
        }

        /**
         * Returns true if the quadrilaterals fetch task has completed.
         */
        public synchronized boolean isReady() {
            return ready;
        }

        /**
         * Enqueue a request to fetch the selection shape.
         */
        public synchronized void enqueueSelection() {
            pendingFetch = new FetchSelectionTask();
            notify();
        }

        /**
         * Enqueue a request to fetch the draggable path quadrilaterals.
         */
        public synchronized void enqueueQuadrilaterals() {
            pendingFetch = new FetchQuadrilateralsTask();
            notify();
        }

        /**
         * Waits until the worker is idle, applies any pending transform, extend and move points, and
         * returns the quadrilaterals representing the draggable path.
         */
        public synchronized Collection<PointF[]> awaitQuadrilaterals() {
            // Waits until the worker is idle. The pending transform, extend and move then run on
            // the caller's thread while the monitor is held, so the worker cannot start a task
            // meanwhile. Quadrilaterals are rebuilt only when the path changed.
            while (!waiting) {
                try {
                    wait();
                } catch (InterruptedException ex) {
                }
            }
            if (transformMatrix != null) {
                engine.transform(transformMatrix);
                transformMatrix = null;
            }
            if (extendPoint != null) {
                engine.extendBy(extendPoint);
                extendPoint = null;
                dirty = true;
            }
            if (movePoint != null) {
                engine.moveBy(movePoint);
                movePoint = null;
                dirty = true;
            }
            if (dirty) {
                quadrilaterals = engine.getQuadrilaterals();
                dirty = false;
            }
            // ready is cleared even though quadrilaterals are current, so isReady reports only a
            // finished fetch task. A queued fetch stays queued.
            movePending = false;
            current = null;
            ready = false;
            return quadrilaterals;
        }

        private class ExtendTask implements Task {

            PointF point;

            ExtendTask(PointF point) {
                this.point = point;
            }

            @Override
            public void execute() {
                engine.extendBy(point);
                // Marks the quadrilaterals stale, so the next awaitQuadrilaterals rebuilds them.
                dirty = true;
            }

        }

        private class FetchQuadrilateralsTask implements Task {


            @Override
            public void execute() {
                // The costly build runs without the monitor; only publishing the result is
                // synchronized.
                Collection<PointF []> shape = engine.getQuadrilaterals();
                synchronized(PathSelector.Worker.this) {
                    quadrilaterals = shape;
                    ready = true;
                    dirty = false;
                }
            }

        }

        private class FetchSelectionTask implements Task {

            @Override
            public void execute() {
                Shape shape = engine.getSelectionShape();
                synchronized(PathSelector.Worker.this) {
                    selectionShape = shape;
                }
            }

        }

        private class MoveTask implements Task {

            PointF point;

            MoveTask(PointF point) {
                this.point = point;
            }

            @Override
            public void execute() {
                engine.moveBy(point);
                dirty = true;
            }

        }

        private class LoadTask implements Task {

            List<Glyph> polygons;

            LoadTask(List<Glyph> polygons) {
                this.polygons = polygons;
            }

            @Override
            public void execute() {
                // Any earlier engine is replaced, along with the transforms, extends and moves
                // already applied to it.
                engine = new QuadBuilder(polygons, 0);
            }
        }

        private class TransformTask implements Task {

            Matrix matrix;

            TransformTask(Matrix matrix) {
                this.matrix = matrix;
            }

            @Override
            public void execute() {
                engine.transform(matrix);
            }

        }

    }

    private interface Task {

        public void execute();

    }

    /**
     * The thread we use to create the draggable path.
     */
    private Worker worker = new Worker();

    /**
     * Creates a new PathSelector and starts its worker thread for the given polygons.
     * @param polygons The polygons to load.
     */
    public PathSelector(List<Glyph> polygons) {
        // The load is queued before start, so the first pass of the loop already has work.
        worker.enqueueLoad(polygons);
        worker.start();
    }

    /**
     * Returns a collection of PointF arrays representing the quadrilaterals for the draggable path.
     * The request is processed synchronously.
     */
    public Collection<PointF []> awaitQuadrilaterals() {
        return worker.awaitQuadrilaterals();
    }

    /**
     * Enqueues a matrix to be used to transform the draggable path.
     */
    public void transform(Matrix matrix) {
        worker.setTransformMatrix(matrix);
    }

    /**
     * Enqueues a move task to move the draggable path by the given change in X/Y-coordinates.
     */
    public void moveBy(PointF point) {
        worker.setMovePoint(point);
    }

    /**
     * Returns the most recently fetched selection shape.
     */
    public Shape getSelectionShape() {
        return worker.getSelectionShape();
    }

    /**
     * Enqueues an extension task to extend the draggable path with the given point.
     */
    public void extendBy(PointF point) {
        worker.setExtendPoint(point);
    }

    /**
     * Returns true if the quadrilaterals fetch task has completed.
     */
    public boolean isReady() {
        return worker.isReady();
    }

    /**
     * Enqueue a request to fetch the selection shape.
     */
    public void requestSelectionShape() {
        worker.enqueueSelection();
    }

    /**
     * Enqueue a request to fetch the draggable path quadrilaterals.
     */
    public void requestQuadrilaterals() {
        worker.enqueueQuadrilaterals();
    }

    /**
     * Returns a collection of PointF arrays representing the quadrilaterals for the draggable path.
     */
    public Collection<PointF []> peekQuadrilaterals() {
        return worker.takeQuadrilaterals();
    }

    /**
     * Stops the worker thread; call when the selector is no longer used.
     */
    public void close() {
        // A pending interrupt makes the next wait() throw, so the worker ends the next time it
        // runs out of work, not in the middle of a task.
        worker.interrupt();
    }
}
